package com.allavel.launcher.features.trash

/** Default lookup that yields no value for any item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so every item gets the same value.
     */
    override fun invoke(it: Any?) = null
}
