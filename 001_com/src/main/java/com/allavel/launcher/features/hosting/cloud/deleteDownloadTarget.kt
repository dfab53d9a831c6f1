package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Files
import java.nio.file.Path

/** Delete a download target, returning whether there was one to delete. */
internal fun deleteDownloadTarget(target: Path): Boolean = Files.deleteIfExists(target)
