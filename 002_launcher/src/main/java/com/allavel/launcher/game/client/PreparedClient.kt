package com.allavel.launcher.game.client

import java.nio.file.Path

/**
 * The client files and settings to add to a launch.
 */
data class PreparedClient(
    /** JARs or class folders to add to the game classpath. */
    val jars: List<Path>,
    /** Root of the client's Maven repository, if any. */
    val mavenRoot: Path? = null,
    /** Maven coordinate of the client mod, if any. */
    val mavenCoordinate: String? = null,
    /** Value for the `fml.modFolders` property, if any. */
    val fmlModFolders: String? = null,
)
