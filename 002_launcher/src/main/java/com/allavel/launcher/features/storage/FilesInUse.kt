package com.allavel.launcher.features.storage

import com.allavel.launcher.game.launch.GamesInUse

/**
 * What running games and servers currently hold, so a cleanup can leave it alone.
 *
 * @property games the running game instances.
 * @property serverActive whether a server is currently active.
 * @property serverRuntimeComponents the server runtime components currently in use.
 * @property activeServerJavaMajors the Java runtime majors active servers run on.
 */
data class FilesInUse(val games: GamesInUse, val serverActive: Boolean, val serverRuntimeComponents: Set<String>, val activeServerJavaMajors: Set<Int>)
