package com.allavel.launcher

import androidx.compose.ui.window.ApplicationScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance

/**
 * Wraps quit() as a () -> Unit callback and keeps no state of its own.
 */
private class QuitAction(
    private val services: AppServices,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        quit(services, instance, thisApplication)
    }
}
