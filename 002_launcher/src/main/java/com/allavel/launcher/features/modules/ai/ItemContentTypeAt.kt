package com.allavel.launcher.features.modules.ai

/** The content type of one row of the list, looked up by index. */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the type comes from the item and may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
