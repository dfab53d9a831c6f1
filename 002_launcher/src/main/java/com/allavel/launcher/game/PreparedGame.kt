package com.allavel.launcher.game

import java.nio.file.Path

/** Everything needed to start a prepared launch. [java] is the runtime binary path. */
data class PreparedGame(
    val version: ResolvedVersion,
    val java: Path,
    /** Everything to put on the flat classpath. */
    val classpath: List<Path>,
    /** Native library jars to extract before launch. */
    val nativeJars: List<ResolvedLibrary>,
    /** Logical asset index name. */
    val assetIndexName: String,
    /** Path passed as the `${game_assets}` substitution. */
    val gameAssets: Path,
    /** Log config file, or null. */
    val logConfig: Path?,
    val logArgument: String?,
)
