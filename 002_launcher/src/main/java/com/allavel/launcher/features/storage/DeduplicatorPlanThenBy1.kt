package com.allavel.launcher.features.storage

/**
 * Breaks ties of [thenBy] by the position of each group's first path in [sameSize], groups starting later in the list coming first.
 */
class DeduplicatorPlanThenBy1<T>(private val thenBy: Comparator<List<T?>>, private val sameSize: List<T?>) : Comparator<List<T?>> {
	override fun compare(a: List<T?>, b: List<T?>): Int {
		val previousCompare = thenBy.compare(a, b)
		// first() throws on an empty list. A path absent from sameSize gives indexOf -1, negated
		// to 1, so it sorts after every path found.
		return if (previousCompare != 0) previousCompare else compareValues(-sameSize.indexOf(a.first()), -sameSize.indexOf(b.first()))
	}
}
