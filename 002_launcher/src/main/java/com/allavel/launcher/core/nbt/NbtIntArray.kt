package com.allavel.launcher.core.nbt

/** Tag type 11 — int[]. */
class NbtIntArray(val value: IntArray) : NbtTag {
    override val typeId: Int get() = 11

    // Arrays don't get structural equality on their own; compare contents.
    override fun equals(other: Any?): Boolean =
        other is NbtIntArray && other.value.contentEquals(value)

    /**
     * Must agree with equals: equal contents give equal hashes, whatever the array instance.
     */
    override fun hashCode(): Int = value.contentHashCode()
}
