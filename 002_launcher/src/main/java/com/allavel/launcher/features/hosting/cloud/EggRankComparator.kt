package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.hosting.SoftwareInfo

private class EggRankComparator : Comparator<Egg> {
    /**
     * Equal ranks compare as 0; wrap in EggThenNameComparator to break ties by name.
     */
    override fun compare(a: Egg, b: Egg): Int = compareValues(SoftwareInfo.rank(a.name), SoftwareInfo.rank(b.name))
}
