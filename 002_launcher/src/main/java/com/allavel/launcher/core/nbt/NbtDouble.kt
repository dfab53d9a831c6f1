package com.allavel.launcher.core.nbt

/** Tag type 6 — 64-bit IEEE float. */
data class NbtDouble(val value: Double) : NbtTag {
    /**
     * Fixed per kind. NbtList checks each item's id against its elementType.
     */
    override val typeId: Int get() = 6
}
