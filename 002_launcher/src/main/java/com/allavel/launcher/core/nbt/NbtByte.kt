/*
 * Wraps one signed byte as an NBT tag with type id 1.
 */
package com.allavel.launcher.core.nbt

data class NbtByte(val value: Byte) : NbtTag {
    override val typeId: Int get() = 1
}
