package com.allavel.launcher.features.compare

/**
 * Returns null for every item, so no item gets a distinct key from it.
 */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
