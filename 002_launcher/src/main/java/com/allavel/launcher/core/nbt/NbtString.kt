package com.allavel.launcher.core.nbt

/** Tag type 8 — string. */
data class NbtString(val value: String) : NbtTag {
    /**
     * Not a numeric kind, so asNumber returns null for it.
     */
    override val typeId: Int get() = 8
}
