package com.allavel.launcher.features.shortcuts

// Key provider for itemsIndexed: passes the index and the item at that index to key.
class ItemsIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // A non-Number argument throws ClassCastException; an out-of-range index throws too.
        val index = (p1 as Number).toInt()
        return key(index, items[index])
    }
}
