/*
 * A function that ignores its argument and always returns null.
 */
package com.allavel.launcher.features.library

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
