package com.allavel.launcher.features.home

import java.nio.file.Files
import java.nio.file.Path

/**
 * Decodes as UTF-8; a missing file or invalid bytes throw IOException.
 */
private fun readText(path: Path): String = Files.readString(path)
