/*
 * Turns navigation actions from a flow into host choices: SELECT turns controller mode on in
 * settings, and BACK sets the caller's dismissedThisSession flag.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.LauncherSettings
import kotlinx.coroutines.flow.FlowCollector

class ControllerModeHostCollector(
    private val services: AppServices,
    private val dismissedThisSession: MutableState<Boolean>,
) : FlowCollector<NavAction> {
    override suspend fun emit(value: NavAction) {
        when (value) {
            NavAction.SELECT -> services.settings.update {
                // copy() keeps the other settings fields, and a repeated SELECT just writes true
                // again.
                it.copy(controllerMode = true)
            }
            NavAction.BACK -> dismissedThisSession.value = true
            else -> Unit // Only SELECT and BACK are handled here.
        }
    }
}
