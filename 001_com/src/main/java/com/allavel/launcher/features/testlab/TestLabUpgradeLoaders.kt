package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion

/** The loader versions for [loader] on Minecraft [mc], fetched for the upgrade step. */
suspend fun TestLab.loaderVersions(loader: LoaderType, mc: String): List<LoaderVersion> =
    services.loaderMeta.versions(loader, mc)
