package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackManifest
import java.nio.file.Path

/** Reads the pack manifest stored in the game directory. */
private suspend fun readOldManifest(gameDir: Path): PackManifest? = PackManifest.read(gameDir)
