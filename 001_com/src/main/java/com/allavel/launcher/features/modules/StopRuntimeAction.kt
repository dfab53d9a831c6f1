package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleRuntime

import java.util.concurrent.TimeUnit

/** Stops [runtime]: waits up to 5 seconds for deactivation, then shuts it down even if
 *  deactivation failed or timed out. */
internal class StopRuntimeAction(private val runtime: ModuleRuntime) {
    /**
     * Blocks the calling thread for up to 5 seconds.
     */
    fun run() {
        // A failed or timed-out deactivate must not skip shutdown() below.
        runCatching { runtime.deactivate().get(5L, TimeUnit.SECONDS) }
        runtime.shutdown()
    }
}
