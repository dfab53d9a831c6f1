package com.allavel.launcher

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.StartupTrace

/**
 * Runs once the window has been composed: waits for the first frame, records
 * the startup milestones, releases [firstFrame], marks the tray as ready, tells
 * the GPU warmup that a frame was drawn and lets the startup trace schedule its exit.
 */
suspend fun awaitFirstFrame(
    window: androidx.compose.ui.window.FrameWindowScope,
    firstFrame: java.util.concurrent.CountDownLatch,
    trayReady: MutableState<Boolean>,
) {
    StartupTrace.mark("window composed")

    // Suspends until the next frame, so the milestones and releases below happen after a real
    // frame, not at composition.
    androidx.compose.runtime.withFrameNanos { }
    StartupTrace.mark("first frame")
    // The renderer label is built only when tracing is on.
    if (StartupTrace.on) {
        StartupTrace.mark("renderer ${window.window.renderApi}")
    }
    firstFrame.countDown()
    trayReady.value = true
    com.allavel.launcher.core.GpuWarmup.firstFrameDrawn()
    StartupTrace.exitSoon()
}
