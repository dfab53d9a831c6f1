package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion

/** Versions d'un loader pour une version de Minecraft, lues depuis les métadonnées des loaders. */
class TestLabUpgradeVersions internal constructor(private val lab: TestLab) {
  /**
   * Returned as the loader metadata gives it; nothing is filtered, sorted or kept here.
   */
  suspend operator fun invoke(loader: LoaderType, minecraftVersion: String): List<LoaderVersion> =
    lab.services.loaderMeta.versions(loader, minecraftVersion)
}
