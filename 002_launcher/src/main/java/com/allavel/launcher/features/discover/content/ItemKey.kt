/*
 * Maps an index to a key by applying key to the item there.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ContentFile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
