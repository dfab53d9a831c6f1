package com.allavel.launcher.features.settings

import com.allavel.launcher.game.java.InstalledRuntime

/** Orders installed runtimes by major version, newest first. */
class RuntimeMajorVersionComparator : Comparator<InstalledRuntime> {
    /**
     * The arguments are swapped, b before a, so higher major versions sort first.
     */
    override fun compare(a: InstalledRuntime, b: InstalledRuntime): Int =
        compareValues(b.marker.majorVersion, a.marker.majorVersion)
}
