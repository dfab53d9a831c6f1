/*
 * Orders CurseForge references by path alone, ignoring every other field.
 */
package com.allavel.launcher.features.modpacks.enzpack

import kotlin.comparisons.compareValues

/** [EnzCurseForgeRef] ordered by [EnzCurseForgeRef.path]. */
internal class EnzCurseForgeRefComparator : Comparator<EnzCurseForgeRef> {
    /**
     * Equal paths return 0, so such references tie in any sort.
     */
    override fun compare(a: EnzCurseForgeRef, b: EnzCurseForgeRef): Int = compareValues(a.path, b.path)
}
