/*
 * Brings the launcher window forward each time a focus request arrives on the shared flow. It
 * clears the flow's replay cache and marks the window visible through the policy if it was hidden.
 * It then de-minimizes the Compose window state and clears the AWT iconified bit before calling
 * toFront and requestFocus.
 */
package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import java.awt.Frame

class FocusRequestCollector(
    private val focusRequests: MutableSharedFlow<Unit>,
    private val policy: LaunchWindowPolicy,
    private val windowState: WindowState,
    private val frameWindow: FrameWindowScope,
    private val visibleState: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Drop any buffered requests, then show, de-iconify and bring the window to the front.
        focusRequests.resetReplayCache()
        if (!visibleState.value) {
            policy.userRestored()
            visibleState.value = true
        }
        if (windowState.isMinimized) {
            windowState.isMinimized = false
        }
        // Only the ICONIFIED bit is cleared, so other frame state survives: a window that is
        // iconified and maximized comes back maximized.
        val state = frameWindow.window.extendedState
        if ((state and Frame.ICONIFIED) != 0) {
            frameWindow.window.extendedState = state and Frame.ICONIFIED.inv()
        }
        // toFront runs only after the window is visible and de-iconified, because raising a hidden
        // or iconified frame has no visible effect.
        frameWindow.window.toFront()
        frameWindow.window.requestFocus()
    }
}
