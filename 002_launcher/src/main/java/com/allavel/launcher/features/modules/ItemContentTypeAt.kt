/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.allavel.launcher.features.modules

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within the bounds of items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
