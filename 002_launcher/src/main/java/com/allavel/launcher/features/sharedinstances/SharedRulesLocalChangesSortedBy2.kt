/*
 * Orders SharedRules.DiskFile entries ascending by path, the same ordering as
 * SharedRulesLocalChangesSortedBy1.
 */
package com.allavel.launcher.features.sharedinstances

class SharedRulesLocalChangesSortedBy2<T>: Comparator<SharedRules.DiskFile> {
override fun compare(
                a: SharedRules.DiskFile,
                b: SharedRules.DiskFile
            ) = compareValues(a.path, b.path)
}
