package com.allavel.launcher.core.nbt

/**
 * A single NBT value.
 */
sealed interface NbtTag {
    /** The NBT wire type id. */
    val typeId: Int

    /** The value as a [Number] for the numeric scalar kinds, otherwise null. */
    fun asNumber(): Number? = when (this) {
        is NbtByte -> value
        is NbtShort -> value
        is NbtInt -> value
        is NbtLong -> value
        is NbtFloat -> value
        is NbtDouble -> value
        else -> null
    }
}
