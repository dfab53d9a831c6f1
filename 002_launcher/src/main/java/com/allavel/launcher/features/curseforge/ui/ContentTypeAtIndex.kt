/*
 * Turns a per-item contentType function into one that takes a list index.
 */
package com.allavel.launcher.features.curseforge.ui

class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
