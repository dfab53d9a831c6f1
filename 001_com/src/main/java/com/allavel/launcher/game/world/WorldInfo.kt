/*
 * Builds a summary of a saved world from the NBT data in its level.dat, falling back across
 * several tag locations so that both older and newer layouts yield the same fields. read opens the
 * gzip NBT, then fills each field from the Data compound through small lookups. The seed may come
 * from a separate world_gen_settings.dat file. worldDirs lists candidate world folders for read to
 * consume.
 */
package com.allavel.launcher.game.world

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.storage.FileTrees
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

data class WorldInfo(
    val folder: String,
    val name: String,
    val gameMode: String,
    val hardcore: Boolean,
    val difficulty: String?,
    val version: String?,
    val dataVersion: Int?,
    val lastPlayed: Long?,
    val allowCommands: Boolean?,
    val seed: Long?,
    val sizeBytes: Long?,
) {
    companion object {
        /**
         * List position is the numeric GameType, so 1 maps to "creative", and an out-of-range 7
         * gives null and then "unknown".
         */
        private val GAME_MODES = listOf("survival", "creative", "adventure", "spectator")
        private val DIFFICULTIES = listOf("peaceful", "easy", "normal", "hard")

        /**
         * Reads the world's metadata from its level.dat. The seed comes from the WorldGenSettings
         * compound or RandomSeed where present, otherwise from
         * data/minecraft/world_gen_settings.dat (optionally wrapped in a top "data" compound).
         */
        fun read(worldDir: Path, withSize: Boolean): WorldInfo {
            val levelDat = worldDir.resolve("level.dat")
            // NOFOLLOW_LINKS makes a symbolic link named level.dat count as missing, so such a
            // world fails with an IOException.
            if (!Files.isRegularFile(levelDat, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("${worldDir.fileName} has no level.dat")
            }
            val root = Nbt.readGzip(levelDat)
            val d = root.compound("Data") ?: throw IOException("level.dat has no Data compound")
            val version = d.compound("Version")
            val difficultySettings = d.compound("difficulty_settings")

            // A named difficulty in difficulty_settings wins; otherwise the numeric Difficulty
            // indexes DIFFICULTIES, so 2 gives "normal" and 9 gives null.
            fun difficulty(): String? {
                val named = difficultySettings?.string("difficulty")
                if (named != null) return named
                val numeric = d.number("Difficulty")?.toInt() ?: return null
                return DIFFICULTIES.getOrNull(numeric)
            }

            fun hardcore(): Boolean {
                // The tag in difficulty_settings shadows the one in Data; only a numeric value of
                // 1 counts, and a missing tag means false.
                val flag = difficultySettings?.get("hardcore") ?: d.get("hardcore")
                return flag?.asNumber()?.toInt() == 1
            }

            return WorldInfo(
                folder = worldDir.fileName.toString(),
                name = d.string("LevelName") ?: worldDir.fileName.toString(),
                gameMode = d.number("GameType")?.toInt()?.let { GAME_MODES.getOrNull(it) } ?: "unknown",
                hardcore = hardcore(),
                difficulty = difficulty(),
                version = version?.string("Name"),
                dataVersion = (d.number("DataVersion") ?: version?.number("Id"))?.toInt(),
                lastPlayed = d.number("LastPlayed")?.toLong(),
                allowCommands = d.number("allowCommands")?.toInt()?.let { it == 1 },
                seed = seedOf(d, worldDir),
                sizeBytes = if (withSize) folderSize(worldDir) else null,
            )
        }

        private fun seedOf(d: NbtCompound, worldDir: Path): Long? {
            val wgs = d.compound("WorldGenSettings")
            // Once WorldGenSettings has a seed tag, its result is final: a non-numeric tag yields
            // null with no fallback to RandomSeed.
            if (wgs != null && wgs.get("seed") != null) {
                return wgs.number("seed")?.toLong()
            }
            d.number("RandomSeed")?.let { return it.toLong() }
            val dat = worldDir.resolve("data").resolve("minecraft").resolve("world_gen_settings.dat")
            if (!Files.isRegularFile(dat, LinkOption.NOFOLLOW_LINKS)) return null
            // A corrupt or unreadable file yields a null seed instead of failing the whole read.
            val gen = runCatching { Nbt.readGzip(dat) }.getOrNull() ?: return null
            val genData = gen.compound("data") ?: gen
            return genData.number("seed")?.toLong()
        }

        private fun folderSize(dir: Path): Long = FileTrees.size(dir, 200000)

        /** World folders under saves/ that contain a level.dat, sorted by folder name. */
        fun worldDirs(gameDir: Path): List<Path> {
            val saves = gameDir.resolve("saves")
            if (!Files.isDirectory(saves)) return emptyList()
            // use closes the directory stream; sorting on the lowercased name makes the order
            // case-insensitive.
            return Files.list(saves).use { stream ->
                stream.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
                    .filter { Files.isRegularFile(it.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS) }
                    .toList()
            }.sortedBy { it.fileName.toString().lowercase() }
        }
    }
}
