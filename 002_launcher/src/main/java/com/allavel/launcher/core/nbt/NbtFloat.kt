package com.allavel.launcher.core.nbt

/** Tag type 5 — 32-bit IEEE float. */
data class NbtFloat(val value: Float) : NbtTag {
    /**
     * Differs from NbtDouble's 6, so one list cannot mix floats and doubles.
     */
    override val typeId: Int get() = 5
}
