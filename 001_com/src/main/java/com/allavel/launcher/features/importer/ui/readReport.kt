package com.allavel.launcher.features.importer.ui

import java.nio.file.Files
import java.nio.file.Path

/**
 * A missing or unreadable file reads as an empty report.
 */
private suspend fun readReport(file: Path): String =
    runCatching { Files.readString(file) }.getOrDefault("")
