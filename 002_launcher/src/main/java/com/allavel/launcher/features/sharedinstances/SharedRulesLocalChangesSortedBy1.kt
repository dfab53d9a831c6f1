/*
 * Orders SharedRules.DiskFile entries ascending by path; entries with equal paths compare as zero.
 */
package com.allavel.launcher.features.sharedinstances

class SharedRulesLocalChangesSortedBy1<T>: Comparator<SharedRules.DiskFile> {
override fun compare(
                a: SharedRules.DiskFile,
                b: SharedRules.DiskFile
            ) = compareValues(a.path, b.path)
}
