package com.allavel.launcher.core.nbt

/** Tag type 12 — long[]. */
class NbtLongArray(val value: LongArray) : NbtTag {
    override val typeId: Int get() = 12

    // See NbtIntArray — contents equality, not reference equality.
    override fun equals(other: Any?): Boolean =
        other is NbtLongArray && other.value.contentEquals(value)

    /**
     * Content-based to match equals, so equal arrays hash alike in sets and maps.
     */
    override fun hashCode(): Int = value.contentHashCode()
}
