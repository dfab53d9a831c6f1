package com.allavel.launcher.features.trash

/** Maps a list index to the key of the entry at that index. */
class TrashItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<TrashEntry>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, otherwise this throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
