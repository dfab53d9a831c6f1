package com.allavel.launcher.features.hosting.cloud

// Tiebreaker after the previous comparison: the plan with slug "free" goes first.
private class ThenByFreeSlug(
    private val previous: Comparator<CloudPlan>,
) : Comparator<CloudPlan> {
    override fun compare(a: CloudPlan, b: CloudPlan): Int {
        val previousResult = previous.compare(a, b)
        // Only on a tie, slug "free" maps to 0 and others to 1, so it goes first.
        return if (previousResult != 0) previousResult
        else (if (a.slug == "free") 0 else 1).compareTo(if (b.slug == "free") 0 else 1)
    }
}
