/*
 * Orders pairs only by the path of their second SharedFile element; the first element is ignored.
 */
package com.allavel.launcher.features.sharedinstances

class SharedRulesDiffSortedBy3<T>: Comparator<Pair<*, SharedFile>> {
override fun compare(a: Pair<*, SharedFile>, b: Pair<*, SharedFile>) =
                compareValues(a.second.path, b.second.path)
}
