/*
 * Orders SharedFile values ascending by their path, via compareValues.
 */
package com.allavel.launcher.features.sharedinstances

class SharedRulesDiffSortedBy1<T>: Comparator<SharedFile> {
override fun compare(a: SharedFile, b: SharedFile) = compareValues(a.path, b.path)
}
