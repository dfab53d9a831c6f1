package com.allavel.launcher.features.perf

/**
 * Orders entries by their value, smallest first.
 */
class StartupProfilerEntryComparator<T> : Comparator<Map.Entry<* , Long>> {
    /**
     * Compares values only, so equal durations return 0 whatever their keys are.
     */
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int = compareValues(a.value, b.value)
}
