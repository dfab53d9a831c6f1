package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.core.settings.LauncherSettings
import org.slf4j.Logger

/**
 * Passes its captured values straight to closeWindow(). The settings are handed over as the State
 * itself, so closeWindow sees the settings current at close time.
 */
private class CloseWindowAction(
    private val traySupported: Boolean?,
    private val serversStarted: Boolean,
    private val services: AppServices,
    private val log: Logger,
    private val settingsDelegate: State<LauncherSettings>,
    private val visibleDelegate: MutableState<Boolean>,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        closeWindow(
            traySupported,
            serversStarted,
            services,
            log,
            settingsDelegate,
            visibleDelegate,
            instance,
            thisApplication,
        )
    }
}
