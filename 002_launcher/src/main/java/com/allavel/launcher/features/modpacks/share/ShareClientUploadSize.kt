/*
 * Returns the pack file's size in bytes via Files.size, which throws IOException if the size
 * cannot be read.
 */
package com.allavel.launcher.features.modpacks.share

import java.nio.file.Files
import java.nio.file.Path

internal suspend fun uploadSize(mrpack: Path): Long = Files.size(mrpack)
