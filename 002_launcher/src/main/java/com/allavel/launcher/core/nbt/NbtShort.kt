package com.allavel.launcher.core.nbt

/** Tag type 2 — 16-bit signed integer. */
data class NbtShort(val value: Short) : NbtTag {
    /**
     * asNumber returns the Short, so read it through Number conversions like toInt().
     */
    override val typeId: Int get() = 2
}
