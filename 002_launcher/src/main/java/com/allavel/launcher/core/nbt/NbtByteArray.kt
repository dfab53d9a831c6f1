/*
 * Wraps a byte array as tag type 7, compared by array contents.
 */
package com.allavel.launcher.core.nbt

class NbtByteArray(val value: ByteArray) : NbtTag {
    override val typeId: Int get() = 7
    override fun equals(other: Any?) = other is NbtByteArray && value.contentEquals(other.value)
    override fun hashCode() = value.contentHashCode()
}
