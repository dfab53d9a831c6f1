/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.allavel.launcher.features.modules

internal class ItemKeyAt<out Key>(
    private val key: (Any?) -> Key,
    private val items: List<Any?>,
) : (Int) -> Key {
    /**
     * The index must lie within the bounds of items, or List.get throws.
     */
    override fun invoke(index: Int): Key = key(items[index])
}
