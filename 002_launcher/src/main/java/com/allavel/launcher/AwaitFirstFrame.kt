package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.FrameWindowScope
import com.allavel.launcher.core.GpuWarmup
import com.allavel.launcher.core.StartupTrace
import java.util.concurrent.CountDownLatch

private suspend fun awaitFirstFrame(
    thisWindow: FrameWindowScope,
    firstFrame: CountDownLatch,
    trayReady: MutableState<Boolean>,
) {
    StartupTrace.mark("window composed")
    withFrameNanos {} // waits for the next frame
    StartupTrace.mark("first frame")
    // Checking the flag first builds the renderer string only when tracing is on.
    if (StartupTrace.on) StartupTrace.mark("renderer ${thisWindow.window.renderApi}")
    // Releases threads waiting on the latch; further countDown calls after zero do nothing.
    firstFrame.countDown()
    // Let the tray icon be set up now that the UI is on screen.
    trayReady.value = true
    GpuWarmup.firstFrameDrawn()
    StartupTrace.exitSoon()
}
