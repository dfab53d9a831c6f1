/*
 * Forwards each navigation action to the current handler while focused; otherwise it reports the
 * action to gamepads as ignored.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.flow.FlowCollector

class ControllerScreenCollector(
    private val services: AppServices,
    private val focusedNow: State<Boolean>,
    private val handle: State<(NavAction) -> Unit>,
) : FlowCollector<NavAction> {
    override suspend fun emit(value: NavAction) {
        // Both states are read on every emit, so later focus or handler changes apply to the next
        // action.
        if (focusedNow.value) {
            handle.value(value)
        } else {
            services.gamepads.noteIgnoredWhileUnfocused(value)
        }
    }
}
