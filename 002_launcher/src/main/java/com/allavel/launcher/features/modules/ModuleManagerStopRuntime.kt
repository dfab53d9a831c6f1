package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import java.util.concurrent.TimeUnit

private fun shutdownRuntime(rt: ModuleRuntime) {
    // Waits at most five seconds. A timeout or failure is discarded, so shutdown always runs.
    runCatching { rt.deactivate().get(5, TimeUnit.SECONDS) }
    rt.shutdown()
}
