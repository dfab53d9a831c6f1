package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import java.awt.Dimension
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A MutableSharedFlow never completes, so this suspends until the coroutine is cancelled.
 */
internal suspend fun observeFocusRequests(
    thisWindow: FrameWindowScope,
    focusRequests: MutableSharedFlow<Unit>,
    policy: LaunchWindowPolicy,
    windowState: WindowState,
    visible: MutableState<Boolean>,
) {
    // Keep the window from being resized below a usable size.
    thisWindow.window.minimumSize = Dimension(480, 560)
    focusRequests.collect(FocusRequestCollector(focusRequests, policy, windowState, thisWindow, visible))
}
