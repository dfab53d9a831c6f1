/*
 * A key function that ignores its argument and always returns null.
 */
package com.allavel.launcher.features.worlds.maps

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
