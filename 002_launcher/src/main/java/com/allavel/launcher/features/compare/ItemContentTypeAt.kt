package com.allavel.launcher.features.compare

/**
 * Maps an index to contentType(items[index]). An index outside items throws
 * IndexOutOfBoundsException.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
