package com.allavel.launcher.core.nbt

/**
 * Tag type 9 — homogeneous list. [elementType] is the wire type id of every
 * item.
 */
data class NbtList(val elementType: Int, val items: List<NbtTag>) : NbtTag {
    override val typeId: Int get() = 9

    init {
        // An empty list passes for any elementType, since all() holds on no items.
        require(items.all { it.typeId == elementType }) { "NBT list items must all be type $elementType" }
    }
}
