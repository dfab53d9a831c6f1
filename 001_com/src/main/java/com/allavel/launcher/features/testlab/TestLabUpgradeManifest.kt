package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.model.VersionManifest

/** The Mojang version manifest fetched for the upgrade step. */
suspend fun TestLab.upgradeVersionManifest(): VersionManifest =
    services.versionManifest.get()
