/*
 * Orders Modrinth references by path only, so other fields never change the result.
 */
package com.allavel.launcher.features.modpacks.enzpack

import kotlin.comparisons.compareValues

/** [EnzModrinthRef] ordered by [EnzModrinthRef.path]. */
internal class EnzModrinthRefComparator : Comparator<EnzModrinthRef> {
    override fun compare(a: EnzModrinthRef, b: EnzModrinthRef): Int = compareValues(a.path, b.path)
}
