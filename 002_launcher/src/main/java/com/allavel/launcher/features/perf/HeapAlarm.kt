package com.allavel.launcher.features.perf

/** One heap alarm: the hot sample and the suggested size for the next launch. Data, no logic. */
data class HeapAlarm(
    val afterMb: Int,
    val maxMb: Int,
    /** The size `-Xmx` should become — peak used + 60 % headroom (at least 1 GB
     *  above the current size), rounded up to a 512 MB step, clamped to the cap.
     *  Null when that is not bigger than the current size. */
    val suggestMb: Int?,
)
