/*
 * Converts a per-item content-type function into one taking a list index.
 */
package com.allavel.launcher.features.library

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
