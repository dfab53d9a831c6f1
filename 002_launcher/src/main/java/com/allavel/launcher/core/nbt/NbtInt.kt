package com.allavel.launcher.core.nbt

/** Tag type 3 — 32-bit signed integer. */
data class NbtInt(val value: Int) : NbtTag {
    /**
     * An NbtList with elementType 3 accepts only items reporting this id.
     */
    override val typeId: Int get() = 3
}
