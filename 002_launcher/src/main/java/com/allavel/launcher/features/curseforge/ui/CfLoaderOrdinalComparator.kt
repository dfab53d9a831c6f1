package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfLoader

/**
 * Orders [CfLoader] enum entries by declaration order.
 */
class CfLoaderOrdinalComparator : Comparator<CfLoader> {
    /**
     * Reordering the CfLoader entries reorders every list sorted with this comparator.
     */
    override fun compare(a: CfLoader, b: CfLoader): Int =
        compareValues(a.ordinal, b.ordinal)
}
