package com.allavel.launcher.features.controller

import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.flow.FlowCollector

/**
 * Gates actions on the window being focused. Actions arriving while unfocused
 * are not handled, only reported to the gamepads as ignored.
 */
private class ControllerScreenFocusCollector(
    private val services: AppServices,
    private val focusedNow: State<Boolean>,
    private val handle: State<(NavAction) -> Unit>,
) : FlowCollector<NavAction> {
    override suspend fun emit(value: NavAction) {
        // Focus and the handler are both read on each emission, so the latest values apply without
        // rebuilding the collector.
        if (focusedNow.value) {
            handle.value(value)
        } else {
            services.gamepads.noteIgnoredWhileUnfocused(value)
        }
    }
}
