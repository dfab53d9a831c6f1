package com.allavel.launcher.features.controller

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.flow.FlowCollector

private class ControllerModeHostCollector(
    private val services: AppServices,
    private val dismissedThisSession: MutableState<Boolean>,
) : FlowCollector<NavAction> {
    /**
     * SELECT saves controller mode as enabled, BACK only dismisses for this session, and other
     * actions are ignored.
     */
    override suspend fun emit(value: NavAction) {
        when (value) {
            NavAction.SELECT -> services.settings.update { it.copy(controllerMode = true) }
            NavAction.BACK -> dismissedThisSession.value = true
            else -> Unit
        }
    }
}
