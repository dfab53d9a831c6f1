package com.allavel.launcher.features.importer.ui

import java.nio.file.Files
import java.nio.file.Path

/**
 * A missing or unreadable file yields empty text instead of an error.
 */
private suspend fun reportDialogRead(file: Path): String = runCatching { Files.readString(file) }.getOrDefault("")
