package com.allavel.launcher.features.servers.nbt

import com.allavel.launcher.core.nbt.NbtByte
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.nbt.NbtString

/**
 * One entry in `servers.dat`. Typed model over a raw [NbtCompound] so fields we don't
 * model survive a round-trip.
 */
data class SavedServer(
    val name: String,
    val ip: String,
    val icon: String? = null,
    val acceptTextures: Boolean? = null,
    val hidden: Boolean = false,
    /** The original compound, carrying any fields not modelled above. */
    val raw: NbtCompound = NbtCompound(),
) {
    /** Rebuild the compound, overlaying our (possibly edited) fields onto [raw]. */
    fun toNbt(): NbtCompound = raw
        .with("hidden", NbtByte(if (hidden) 1 else 0))
        .with("ip", NbtString(ip))
        .with("name", NbtString(name))
        .with("icon", icon?.let { NbtString(it) })
        .with("acceptTextures", acceptTextures?.let { NbtByte(if (it) 1 else 0) })

    companion object {
        // A missing name or ip decodes to an empty string, a missing hidden byte to false, and any
        // non-zero byte to true. An absent acceptTextures stays null. The tag is kept as raw so
        // toNbt overlays edits onto it.
        fun fromNbt(tag: NbtCompound): SavedServer = SavedServer(
            name = tag.string("name") ?: "",
            ip = tag.string("ip") ?: "",
            icon = tag.string("icon"),
            acceptTextures = tag.byte("acceptTextures")?.let { it.toInt() != 0 },
            hidden = (tag.byte("hidden")?.toInt() ?: 0) != 0,
            raw = tag,
        )
    }
}
