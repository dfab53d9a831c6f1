package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.game.java.JavaRuntimeManager.MojangRuntimeManifest

import java.nio.file.Files
import java.nio.file.Path

/** Reads and decodes the Mojang runtime file manifest. */
private suspend fun readMojangManifest(manifestFile: Path): MojangRuntimeManifest =
  Files.readString(manifestFile).let { launcherJson.decodeFromString<MojangRuntimeManifest>(it) }
