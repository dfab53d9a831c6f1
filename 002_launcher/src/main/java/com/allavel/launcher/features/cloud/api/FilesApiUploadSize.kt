package com.allavel.launcher.features.cloud.api

import java.nio.file.Files
import java.nio.file.Path

/** Size of a local file to upload. */
private fun uploadSize(local: Path): Long = Files.size(local)
