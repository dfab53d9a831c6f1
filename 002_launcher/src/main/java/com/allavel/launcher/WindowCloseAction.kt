package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.core.settings.LauncherSettings
import org.slf4j.Logger

/** Close action handed to the window chrome. */
private class WindowCloseAction(
    private val traySupported: Boolean?,
    private val serversStarted: Boolean,
    private val services: AppServices,
    private val log: Logger,
    private val settings: State<LauncherSettings>,
    private val visible: MutableState<Boolean>,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        // These values are fixed when the action is created; if traySupported or serversStarted
        // change, a new instance is needed.
        closeWindow(traySupported, serversStarted, services, log, settings, visible, instance, thisApplication)
    }
}
