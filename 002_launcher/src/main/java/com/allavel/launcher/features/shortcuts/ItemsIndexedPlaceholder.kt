package com.allavel.launcher.features.shortcuts

// Content type provider for itemsIndexed: reads the item at the index and returns null.
class ItemsIndexedPlaceholder(private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * The unused read still throws when index falls outside items.
     */
    override fun invoke(p1: Any?): Any? { val index = (p1 as Number).toInt(); items[index]; return null }
}
