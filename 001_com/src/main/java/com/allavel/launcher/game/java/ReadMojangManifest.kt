/*
 * Parses a downloaded Mojang runtime manifest file into its map of files.
 */
package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.launcherJson
import java.nio.file.Files
import java.nio.file.Path

suspend fun readMojangManifest(
    manifestFile: Path,
): JavaRuntimeManager.MojangRuntimeManifest = launcherJson.decodeFromString(Files.readString(manifestFile))
