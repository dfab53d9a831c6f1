/*
 * Sorts groups by size times duplicate count, largest product first: 10×3 precedes 20×1.
 */
package com.allavel.launcher.features.storage

class DeduplicatorPlanSortedByDescending1<T> : Comparator<DedupGroup> {
	override fun compare(a: DedupGroup, b: DedupGroup): Int = compareValues(b.size * b.duplicates.size, a.size * a.duplicates.size)
}
