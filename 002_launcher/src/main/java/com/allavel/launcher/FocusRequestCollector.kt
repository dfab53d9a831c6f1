package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import java.awt.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Brings the launcher window back to the front whenever a focus request arrives.
 */
private class FocusRequestCollector(
    private val focusRequests: MutableSharedFlow<Unit>,
    private val policy: LaunchWindowPolicy,
    private val windowState: WindowState,
    private val thisWindow: FrameWindowScope,
    private val visible: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * Every step checks before changing state, so repeated requests only bring the window forward
     * again.
     */
    override suspend fun emit(value: Unit) {
        // Clear the replay cache so handled requests aren't replayed later.
        focusRequests.resetReplayCache()
        // Show the window again if it was hidden.
        if (!visible.value) {
            policy.userRestored()
            visible.value = true
        }
        // Compose's minimized flag and AWT's iconified bit are cleared separately, since either
        // may still be set.
        if (windowState.isMinimized) windowState.isMinimized = false
        // Clear the AWT iconified bit so the frame is restored.
        val iconified = Frame.ICONIFIED
        if ((thisWindow.window.extendedState and iconified) != 0) {
            // Clears only the iconified bit, keeping the rest: ICONIFIED or MAXIMIZED_BOTH becomes
            // MAXIMIZED_BOTH.
            thisWindow.window.extendedState = thisWindow.window.extendedState and iconified.inv()
        }
        thisWindow.window.toFront()
        thisWindow.window.requestFocus()
    }
}
