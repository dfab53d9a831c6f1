package com.allavel.launcher.features.safety

import java.nio.file.Files
import java.nio.file.Path

/** Writes an export JSON to its target. */
internal suspend fun writePrivacyExport(
  target: Path,
  json: String,
): Path = Files.writeString(target, json)
