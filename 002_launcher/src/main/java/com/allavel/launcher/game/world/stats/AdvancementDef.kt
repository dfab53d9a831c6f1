package com.allavel.launcher.game.world.stats

/** An advancement's id and its optional title translation key. */
data class AdvancementDef(
    val id: String,
    val titleKey: String?,
)
