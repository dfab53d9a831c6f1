package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Files
import java.nio.file.Path

/** Crée le dossier temporaire d'import d'icône. */
suspend fun tempIconDirCreator(): Path = Files.createTempDirectory("allavel-icon")
