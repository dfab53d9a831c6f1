package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Adventure maps from CurseForge, downloaded and placed directly into an
 * instance's saves folder.
 *
 * An install is refused while the instance is running, and a map never
 * overwrites an existing world: [WorldFiles.freeFolderName] picks a folder
 * name that is not taken yet.
 */
class AdventureMaps(private val services: AppServices) {

    /** The first page of a map's files, 50 at most. */
    suspend fun files(mod: CfMod): List<CfFile> {
        // Files past the first 50 are never returned.
        val page = services.curseforgeApi.files(mod.id, pageSize = 50)
        return page.data
    }

    /** The first page of adventure maps by popularity, for [AdventureMapsPanel]. */
    suspend fun load(): List<CfMod> =
        services.curseforgeApi.searchWorlds(
            text = "", gameVersion = null, categoryId = null, sort = CfSort.POPULARITY, index = 0,
        ).data

    /**
     * Download a map and place it in the instance's saves folder, as a
     * background task.
     */
    fun install(instanceId: String, mod: CfMod, file: CfFile): Job {
        val instance = services.instances.require(instanceId)
        return services.tasks.launch(
            key = "world-map-install:$instanceId:${mod.id}",
            group = "world",
            title = UiText.of(MapStrings.installing, mod.name),
        ) { progress ->
            // Refuse while the game of this instance is running.
            if (instanceId in services.launcher.running.value) {
                throw UserFacingException(UiText.of(MapStrings.running))
            }
            if (mod.distributionDisabled || file.downloadUrl == null) {
                throw UserFacingException(UiText.of(MapStrings.websiteOnly))
            }
            val work = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // nanoTime in the name keeps repeated installs of the same mod from sharing a work
                // folder.
                Files.createDirectories(services.paths.tmp.resolve("map-${mod.id}-${System.nanoTime()}"))
            }
            try {
                val zip = work.resolve("map.zip")
                services.downloader.download(
                    CurseForgeCompat.downloadRequest(file, zip),
                    onBytes = { }, // byte progress is not reported
                )
                val placed = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // place does blocking file work, so it runs on the IO dispatcher.
                    place(services.instances.gameDir(instanceId), zip, mod.name)
                }
                TaskDone(
                    message = UiText.of(MapStrings.installed, placed, instance.name),
                    action = TaskAction.OpenInstance(instanceId, UiText.of(MapStrings.openInstance)),
                )
            } finally {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // A failed cleanup does not replace the task's result or its error.
                    runCatching { FileTrees.deleteRecursively(work) }
                }
            }
        }
    }

    companion object {
        /** Size cap for an extracted world (8 GiB). */
        private const val MAX_WORLD_BYTES: Long = 8L * 1024L * 1024L * 1024L

        fun of(services: AppServices): AdventureMaps = services.feature(AdventureMaps::class) { AdventureMaps(services) }

        /**
         * Unpack a world archive into `<gameDir>/saves/<free name>` and return
         * the folder it landed in.
         *
         * Extraction lands in a staging directory beside the worlds, and only a
         * world with a `level.dat` is moved into place under its free name. The
         * staging directory is always deleted afterwards.
         */
        fun place(gameDir: Path, zip: Path, title: String): String {
            // A null prefix fails before saves or staging is created.
            val prefix = WorldFiles.worldPrefix(zip)
                ?: throw UserFacingException(UiText.of(MapStrings.notAWorld, title))
            val saves = Files.createDirectories(gameDir.resolve("saves"))
            // The staging folder sits inside saves under a dot-prefixed name, with nanoTime added
            // so separate calls get different names.
            val staging = saves.resolve(".allavel-map-${System.nanoTime()}")
            try {
                // Only entries under the world prefix are extracted, capped at MAX_WORLD_BYTES.
                Archives.extractPrefixed(zip, staging, listOf(prefix), MAX_WORLD_BYTES)
                // NOFOLLOW_LINKS means a symlink named level.dat does not count as a world.
                if (!Files.isRegularFile(staging.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
                    // A world without level.dat is not moved into place.
                    throw java.io.IOException("No level.dat after extracting $title")
                }
                // Drop any session.lock that came with the archive.
                Files.deleteIfExists(staging.resolve("session.lock"))
                // The free name is picked only after extraction succeeded, right before the move,
                // so an existing world is never overwritten.
                val folder = WorldFiles.freeFolderName(saves, MapRules.folderName(title))
                FileTrees.move(staging, saves.resolve(folder))
                return folder
            } finally {
                // Runs on success and failure alike. runCatching keeps a failed delete from hiding
                // the real error or the returned folder name.
                runCatching { FileTrees.deleteRecursively(staging) }
            }
        }
    }
}
