/*
 * Sets the window's minimum size once, then handles every focus request for the rest of the
 * window's life through a single collector.
 */
package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow
import java.awt.Dimension

suspend fun watchFocusRequests(
    frameWindow: FrameWindowScope,
    focusRequests: MutableSharedFlow<Unit>,
    policy: LaunchWindowPolicy,
    windowState: WindowState,
    visibleState: MutableState<Boolean>,
) {
    // This must run before collect, because collecting a shared flow never returns normally and
    // would keep any later line from running.
    frameWindow.window.minimumSize = Dimension(480, 560)
    focusRequests.collect(
        FocusRequestCollector(
            focusRequests = focusRequests,
            policy = policy,
            windowState = windowState,
            frameWindow = frameWindow,
            visibleState = visibleState,
        ),
    )
}
