package com.allavel.launcher.game

import com.allavel.launcher.game.loaders.FabricMeta
import com.allavel.launcher.game.loaders.LoaderType

/**
 * Specification for a game version to install — Minecraft + optional mod loader.
 *
 * [installedVersionId] is the id of the installed version, if known.
 */
data class GameSpec(
    val minecraftVersion: String,
    val loader: LoaderType = LoaderType.VANILLA,
    val loaderVersion: String? = null,
    val installedVersionId: String? = null,
    /** Fabric metadata for this spec, derived from [loader] by default. */
    val fabricMeta: FabricMeta? = FabricMeta.of(loader),
)
