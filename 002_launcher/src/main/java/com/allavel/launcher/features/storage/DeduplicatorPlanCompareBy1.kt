/*
 * Orders lists of nullable items by their size, shortest list first.
 */
package com.allavel.launcher.features.storage

class DeduplicatorPlanCompareBy1<T> : Comparator<List<T?>> {
	override fun compare(a: List<T?>, b: List<T?>): Int = compareValues(a.size, b.size)
}
