package com.allavel.launcher.features.hosting.cloud

// Tiebreaker after the previous comparison: cheaper monthly price first.
private class ThenByMonthlyUsd(private val previous: Comparator<CloudPlan>) : Comparator<CloudPlan> {
    override fun compare(a: CloudPlan, b: CloudPlan): Int {
        val previousResult = previous.compare(a, b)
        // Ascending price decides only when previous ties; a 5 sorts before a 12.
        return if (previousResult != 0) previousResult else a.monthlyUsd.compareTo(b.monthlyUsd)
    }
}
