/*
 * Applies key to the item found at a list index.
 */
package com.allavel.launcher.features.curseforge.ui

class KeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
