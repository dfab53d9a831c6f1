package com.allavel.launcher.features.modtools.search

/** Content-type de un item tipado por su índice (idem [ItemKeyAt]). */
@Suppress("UNCHECKED_CAST")
private class ItemTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt; contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
