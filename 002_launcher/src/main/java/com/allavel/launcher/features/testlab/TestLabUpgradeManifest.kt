package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.MojangVersionManifest
import com.allavel.launcher.game.model.VersionManifest

/** Manifeste des versions Mojang, lu depuis les services de l'application. */
class TestLabUpgradeManifest internal constructor(private val lab: TestLab) {
  /**
   * Fetched through the app services on every call; this class keeps no copy.
   */
  suspend operator fun invoke(): VersionManifest = lab.services.versionManifest.get()
}
