/*
 * Maps a list index to the selector's content type for the result at that index; an out-of-range
 * index throws.
 */
package com.allavel.launcher.features.discover.ui

internal class ItemContentTypeLookup(
    private val contentTypeSelector: (Any?) -> Any?,
    private val results: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSelector(results[index])
}
