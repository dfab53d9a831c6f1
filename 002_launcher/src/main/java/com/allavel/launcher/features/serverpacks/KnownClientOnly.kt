package com.allavel.launcher.features.serverpacks

/**
 * A small denylist of well-known client-only mods. Matches by mod id or by a filename prefix.
 */
object KnownClientOnly {

    val MOD_IDS = setOf(
        // rendering / shaders / performance
        "optifine", "oculus", "embeddium", "rubidium", "magnesium", "sodium", "iris", "entityculling",
        "entity_texture_features", "entity_model_features",
        // ui / info / input
        "betterf3", "mousetweaks", "controlling", "toastcontrol", "legendarytooltips", "fancymenu",
        "drippyloadingscreen", "citresewn", "notenoughanimations", "presencefootsteps",
        // maps / minimaps
        "xaerominimap", "xaeroworldmap", "journeymap_client",
        // cosmetic / misc client
        "modmenu", "zoomify", "okzoomer", "dynamiclightsreforged", "smoothboot", "betterpingdisplay",
        "chat_heads", "shulkerboxtooltip_client", "itemphysiclite", "skinlayers3d",
    )

    /**
     * Ids are lowercased before lookup, so MOD_IDS entries must be lowercase. The filename check
     * flags optifine-prefixed jars even when ids is empty.
     */
    fun matches(ids: List<String>, fileName: String): Boolean =
        ids.any { it.lowercase() in MOD_IDS } || fileName.lowercase().startsWith("optifine")
}
