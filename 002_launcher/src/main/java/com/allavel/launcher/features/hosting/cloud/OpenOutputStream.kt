package com.allavel.launcher.features.hosting.cloud

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Create or truncate the local target. */
private suspend fun openOutputStream(target: Path): OutputStream =
    Files.newOutputStream(target)
