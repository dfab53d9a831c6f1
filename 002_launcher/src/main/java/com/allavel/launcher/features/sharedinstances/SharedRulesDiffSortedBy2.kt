/*
 * Orders SharedFile values ascending by path, the same ordering as SharedRulesDiffSortedBy1.
 */
package com.allavel.launcher.features.sharedinstances

class SharedRulesDiffSortedBy2<T>: Comparator<SharedFile> {
override fun compare(a: SharedFile, b: SharedFile) = compareValues(a.path, b.path)
}
