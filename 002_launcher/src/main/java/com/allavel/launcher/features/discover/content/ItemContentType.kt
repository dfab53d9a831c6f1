/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContentFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
