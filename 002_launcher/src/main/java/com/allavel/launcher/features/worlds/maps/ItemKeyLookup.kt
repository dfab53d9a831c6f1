package com.allavel.launcher.features.worlds.maps

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key function must not return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
