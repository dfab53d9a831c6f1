package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.core.curseforge.CfCategory

/** Sorts the map category chips into the [MapRules.CHIP_SLUGS] order; any
 *  category not in the list gets index -1 and so comes first. */
class ChipOrderComparator : Comparator<CfCategory> {
    override fun compare(a: CfCategory, b: CfCategory): Int {
        // Unlisted categories all tie at -1, so a stable sort keeps their incoming order among
        // themselves.
        val ia = MapRules.CHIP_SLUGS.indexOf(a.slug)
        val ib = MapRules.CHIP_SLUGS.indexOf(b.slug)
        return compareValues(ia, ib)
    }
}
