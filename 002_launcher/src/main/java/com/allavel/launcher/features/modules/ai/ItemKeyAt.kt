package com.allavel.launcher.features.modules.ai

/** The key of one row of the list, looked up by index. */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The key comes from the item at index, so it follows the item rather than its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
