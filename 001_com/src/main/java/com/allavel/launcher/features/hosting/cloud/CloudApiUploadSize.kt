package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Files
import java.nio.file.Path

/** The byte size of the local file that is about to be uploaded. */
internal suspend fun uploadedFileSize(local: Path): Long = Files.size(local)
