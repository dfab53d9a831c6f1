package com.allavel.launcher.instances

private class RecentThenByCreatedDescending(
    private val previous: Comparator<Instance>,
) : Comparator<Instance> {
    /**
     * The previous comparator decides first; createdAt is consulted only when it returns 0.
     */
    override fun compare(a: Instance, b: Instance): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return b.createdAt.compareTo(a.createdAt)  // newer first on ties
    }
}
