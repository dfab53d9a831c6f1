/*
 * Maps a list index to the selector's key for the result there; an out-of-range index throws.
 */
package com.allavel.launcher.features.discover.ui

internal class ItemKeyLookup(
    private val keySelector: (Any?) -> Any?,
    private val results: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(results[index])
}
