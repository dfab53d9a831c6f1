/*
 * Maps an index to contentType applied to the item at that index.
 */
package com.allavel.launcher.features.worlds.maps

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
