package com.allavel.launcher.features.compare

/**
 * Maps an index to key(items[index]); for example, index 2 gives key(items[2]). An out-of-range
 * index throws.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
