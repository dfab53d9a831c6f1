package com.allavel.launcher.game.launch

import java.nio.file.Path

/**
 * Uno snapshot delle risorse in uso dai giochi attivi: runtime java, versioni e istanze.
 */
data class GamesInUse(
    val starting: Boolean,
    val javaExecutables: Set<Path>,
    val versionIds: Set<String>,
    val instanceIds: Set<String>,
) {
    /**
     * Starting counts even before any instance id is recorded; the path and version sets are not
     * consulted.
     */
    val any: Boolean get() = starting || instanceIds.isNotEmpty()
}
