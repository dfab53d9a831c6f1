/*
 * Orders projects by installed-instance count, largest first, by comparing b's size against a's.
 */
package com.allavel.launcher.features.bulk

/** Most-installed-first. */
class InstanceCountDescending : Comparator<BulkProject> {
    override fun compare(a: BulkProject, b: BulkProject): Int =
        compareValues(b.instanceIds.size, a.instanceIds.size)
}
