/*
 * Orders map entries by their string key alone; the Long value never affects the order.
 */
package com.allavel.launcher.features.storage

class UnusedLibrariesComparator<T : Comparable<T>?> : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) = compareValues(a.key, b.key)
}
