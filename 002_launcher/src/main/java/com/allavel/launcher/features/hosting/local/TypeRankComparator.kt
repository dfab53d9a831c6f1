package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.SoftwareInfo

/** Orders server software by its type rank. */
internal class TypeRankComparator : Comparator<ServerSoftware> {
    override fun compare(a: ServerSoftware, b: ServerSoftware): Int =
        compareValues(SoftwareInfo.typeRank(a.id), SoftwareInfo.typeRank(b.id))
}
