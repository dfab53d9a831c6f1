package com.allavel.launcher.game.world

import java.nio.file.Files
import java.nio.file.Path

object RecentWorlds {
    /**
     * Les [limit] mondes les plus récemment joués de l'ensemble d'instances.
     * Saute les mondes illisibles. Plafonné par instance avant le tri global.
     */
    fun scan(gameDirs: List<Pair<String, Path>>, limit: Int): List<RecentWorld> =
        gameDirs.flatMap { (id, dir) ->
            WorldInfo.worldDirs(dir)
                .sortedByDescending {
                    // A missing or unreadable level.dat counts as time 0, so that world sorts last
                    // instead of aborting the whole scan.
                    runCatching { Files.getLastModifiedTime(it.resolve("level.dat")).toMillis() }
                        .getOrDefault(0L)
                }
                .take(MAX_PER_INSTANCE)
                .mapNotNull { runCatching { RecentWorld(id, WorldInfo.read(it, false)) }.getOrNull() }
        }.filter { (it.world.lastPlayed ?: 0L) > 0L }.sortedByDescending { it.world.lastPlayed }.take(limit)

    /**
     * Only this many newest worlds per instance are read before the global lastPlayed sort.
     */
    private const val MAX_PER_INSTANCE = 32
}
