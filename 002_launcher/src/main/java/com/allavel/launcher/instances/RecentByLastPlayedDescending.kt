package com.allavel.launcher.instances

private class RecentByLastPlayedDescending : Comparator<Instance> {
    /**
     * A missing lastPlayedAt counts as 0, so never-played instances sort after any positive
     * timestamp.
     */
    override fun compare(a: Instance, b: Instance): Int =
        (b.lastPlayedAt ?: 0L).compareTo(a.lastPlayedAt ?: 0L)
}
