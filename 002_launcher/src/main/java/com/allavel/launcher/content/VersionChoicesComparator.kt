package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CfFile

class VersionChoicesComparator : Comparator<CfFile> {
    /**
     * Sorts by file id descending, so the highest id comes first.
     */
    override fun compare(a: CfFile, b: CfFile) = compareValues(b.id, a.id)
}
