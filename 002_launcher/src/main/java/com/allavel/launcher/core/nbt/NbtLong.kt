package com.allavel.launcher.core.nbt

/** Tag type 4 — 64-bit signed integer. */
data class NbtLong(val value: Long) : NbtTag {
    /**
     * Distinct from NbtLongArray's 12. asNumber returns the Long value itself.
     */
    override val typeId: Int get() = 4
}
