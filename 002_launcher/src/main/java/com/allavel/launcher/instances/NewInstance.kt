package com.allavel.launcher.instances

import com.allavel.launcher.game.loaders.LoaderType

/** Everything needed to create an instance. */
data class NewInstance(
    val name: String,
    val minecraftVersion: String,
    val loader: LoaderType = LoaderType.VANILLA,
    val loaderVersion: String? = null,
    val folderId: String? = null,
    val icon: String = "cube",
    val allavelClient: Boolean? = null,
)
