/*
 * Key selector that returns null for every item, whatever its value.
 */
package com.allavel.launcher.features.discover.ui

internal object NullKeySelector : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
