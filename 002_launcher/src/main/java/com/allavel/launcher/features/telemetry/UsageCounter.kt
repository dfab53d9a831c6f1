package com.allavel.launcher.features.telemetry

/**
 * Fire-and-forget entry point for feature/screen counters. Each call hands the
 * identifier to [sink], never throws, and does nothing until a sink is
 * installed.
 */
internal object UsageCounter {
    /**
     * The receiver of counted identifiers. The no-op default keeps [count] safe
     * to call before anything is installed.
     */
    @Volatile
    var sink: (String) -> Unit = {}

    /** Count one occurrence of a feature identifier. */
    fun count(id: String) {
        // The volatile field is read on each call, so a sink installed from another thread takes
        // effect on the next count.
        try {
            sink(id)
        } catch (_: Throwable) {
            // Telemetry must never affect the calling code path.
        }
    }
}
