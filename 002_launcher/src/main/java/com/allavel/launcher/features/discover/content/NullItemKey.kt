/*
 * A key function that ignores its argument and always returns null.
 */
package com.allavel.launcher.features.discover.content

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
