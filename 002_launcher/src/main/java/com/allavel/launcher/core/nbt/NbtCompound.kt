/*
 * Keeps named tags in insertion order as tag type 10, with typed lookups that return null on a
 * miss.
 */
package com.allavel.launcher.core.nbt

data class NbtCompound(val entries: LinkedHashMap<String, NbtTag> = LinkedHashMap()) : NbtTag {
    override val typeId: Int get() = 10
    operator fun get(key: String): NbtTag? = entries[key]
    /**
     * Returns null both when the key is absent and when it holds a non-string tag.
     */
    fun string(key: String): String? = (entries[key] as? NbtString)?.value
    fun byte(key: String): Byte? = (entries[key] as? NbtByte)?.value
    fun compound(key: String): NbtCompound? = entries[key] as? NbtCompound
    fun number(key: String): Number? = entries[key]?.asNumber()
    /**
     * Edits a copy, leaving this compound unchanged; a null tag removes the key, and an existing
     * key keeps its position.
     */
    fun with(key: String, tag: NbtTag?): NbtCompound =
        NbtCompound(LinkedHashMap(entries).also { if (tag == null) it.remove(key) else it[key] = tag })
}
