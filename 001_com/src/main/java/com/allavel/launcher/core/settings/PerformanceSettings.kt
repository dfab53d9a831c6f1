package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/**
 * Performance & Bandwidth settings.
 */
@Serializable
data class PerformanceSettings(
    val whilePlaying: DownloadsWhilePlaying = DownloadsWhilePlaying.LIMIT,
    /** Cap used when [whilePlaying] == LIMIT. */
    val whilePlayingLimitKbps: Int = 1024,

    /** Optional mirror root to prefer; empty = none. */
    val mirrorUrl: String = "",
    /** Apply the smart per-RAM max/min defaults. */
    val smartMemoryDefaults: Boolean = true,
    /** Append GC tuning flags to the generated JVM args. */
    val smartGcFlags: Boolean = true,
    /** While a game is running, show a heap usage warning. */
    val heapWarningInGame: Boolean = true,
    /** Pre-verify files in background on hover. */
    val preVerifyOnHover: Boolean = true,
    /** Driver versions the user chose to ignore in the GPU driver-update prompt. */
    val ignoredGpuDrivers: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Candidate caps for whilePlayingLimitKbps, in ascending order from 256 up to 5 * 1024 =
         * 5120 kbps. The field's default of 1024 is one of these values.
         */
        val LIMIT_CHOICES_KBPS = listOf(256, 512, 1024, 2048, 5 * 1024)
    }
}
