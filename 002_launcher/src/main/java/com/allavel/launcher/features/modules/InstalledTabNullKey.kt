package com.allavel.launcher.features.modules

/**
 * Yields null for every item, whatever it is.
 */
object InstalledTabNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
