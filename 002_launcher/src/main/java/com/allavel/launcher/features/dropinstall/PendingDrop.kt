package com.allavel.launcher.features.dropinstall

import java.nio.file.Path

/**
 * Files from a drop waiting to be placed. [destination] may be `null`.
 */
public data class PendingDrop(
    val paths: List<Path>,
    val destination: DropDestination?,
)
