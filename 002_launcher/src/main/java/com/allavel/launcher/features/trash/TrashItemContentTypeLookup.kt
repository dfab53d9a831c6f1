package com.allavel.launcher.features.trash

/** Maps a list index to the content type of the entry at that index. */
class TrashItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrashEntry>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, otherwise this throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
