package com.allavel.launcher.features.aiassist.fps

/** Highest impact first (smallest ordinal of severity sorts first). */
class FpsCauseSeverityComparator : Comparator<FpsCause> {
    /**
     * Relies on FpsSeverity declaring HIGH first, so reordering the enum reverses the priority.
     */
    override fun compare(a: FpsCause, b: FpsCause): Int =
        compareValues(a.severity.ordinal, b.severity.ordinal)
}
