package com.allavel.launcher.features.modtools.search

/** Key de un item tipado por su índice. */
@Suppress("UNCHECKED_CAST")
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T?>,
) : (Int) -> Any {
    /**
     * Throws if index lies outside items; the cast is unchecked.
     */
    override fun invoke(index: Int): Any = key(items[index] as T)
}
