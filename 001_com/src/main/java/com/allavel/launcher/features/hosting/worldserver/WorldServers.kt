/*
 * Turns a single-player save of an instance into a dedicated server, either locally or on a cloud
 * server. The local path validates the world, builds a server pack into a temporary folder under
 * workDir, creates a server from that pack, copies the world in and sets its properties. The
 * temporary pack is then removed, even when a step fails. The cloud path uploads the server mods
 * and the config and script folders, then the world if one is named. The manager and transfer
 * factories are invoked at each use, and all work runs on the IO dispatcher.
 */
package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.hosting.cloud.CloudTransfers
import com.allavel.launcher.features.hosting.cloud.CloudUpload
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.PackServerRequest
import com.allavel.launcher.features.serverpacks.PackOutput
import com.allavel.launcher.features.serverpacks.ServerPackBuilder
import com.allavel.launcher.features.serverpacks.ServerPackRequest
import com.allavel.launcher.features.serverpacks.ServerPackResult
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Two workflows: publish a world (plus the mods + config it needs to run) to a
 * cloud server, and convert a single-player world into a local dedicated server.
 * Every step reports into the same progress callback.
 */
class WorldServers(
    private val builder: ServerPackBuilder,
    private val local: () -> LocalServerManager,
    private val cloud: () -> CloudTransfers,
    private val gameDir: (String) -> Path,
    private val workDir: Path,
) {

    suspend fun toLocal(
        instance: Instance,
        worldFolder: String,
        name: String,
        memoryMb: Int,
        eulaAccepted: Boolean,
        onProgress: (Float?, UiText) -> Unit = { _, _ -> },
    ): LocalServer = withContext(Dispatchers.IO) {
        // The world is checked before the pack is built, so a bad folder name fails before any
        // costly work starts.
        val world = worldDir(instance, worldFolder)
        val pack = buildPack(instance, eulaAccepted, memoryMb, onProgress)
        try {
            onProgress(null, UiText.of(WorldServerStrings.creatingServer))
            val server = local().createFromPack(
                PackServerRequest(
                    name = name,
                    source = pack.output,
                    software = pack.software,
                    softwareName = pack.softwareName,
                    minecraftVersion = pack.minecraftVersion,
                    build = pack.build.name,
                    loaderVersion = pack.build.projectVersionId,
                    javaMajor = pack.javaMajor,
                    memoryMb = memoryMb,
                    eulaAccepted = eulaAccepted,
                ),
            )
            onProgress(null, UiText.of(WorldServerStrings.copyingWorld))
            val target = local().serverDir(server.id).resolve("world")
            // Any existing world folder is removed first, so the copied save does not merge with
            // files that pack creation left there.
            if (Files.exists(target)) FileTrees.deleteRecursively(target)
            WorldLayouts.copyWorld(world, target)
            // level-name must match the "world" folder the save was copied to. The MOTD is cut to
            // its first 59 characters, so a 70-character name keeps only 59.
            local().saveProperties(server.id, mapOf("level-name" to "world", "motd" to name.take(59)))
            // The server is re-read to return its state after the properties were saved. If the
            // lookup gives null, the object from creation is returned.
            local().get(server.id) ?: server
        } finally {
            // runCatching keeps a cleanup failure from replacing the original exception or the
            // returned server.
            runCatching { FileTrees.deleteRecursively(pack.output) }
        }
    }

    suspend fun toCloud(
        instance: Instance,
        identifier: String,
        worldFolder: String?,
        replaceWorld: Boolean = false,
        onProgress: (Float?, UiText) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        onProgress(null, UiText.of(WorldServerStrings.uploading))
        // Each upload fraction is forwarded under the same label, so the UI shows one continuous
        // step.
        cloud().importInstance(identifier, instanceUploads(instance)) { onProgress(it, UiText.of(WorldServerStrings.uploading)) }
        // With a null folder, only the mods and the config files are uploaded.
        if (worldFolder != null) {
            onProgress(null, UiText.of(WorldServerStrings.copyingWorld))
            cloud().importWorld(identifier, worldDir(instance, worldFolder), "world", replace = replaceWorld) {
                onProgress(it, UiText.of(WorldServerStrings.copyingWorld))
            }
        }
    }

    /** Builds a server pack into a fresh work folder, restricted to the server mods. */
    private suspend fun buildPack(
        instance: Instance,
        eulaAccepted: Boolean,
        memoryMb: Int,
        onProgress: (Float?, UiText) -> Unit,
    ): ServerPackResult {
        // Eight characters of a random UUID give a separate folder for each build, so concurrent
        // or leftover builds do not collide.
        val out = workDir.resolve("pack-${java.util.UUID.randomUUID().toString().take(8)}")
        return builder.build(
            instance = instance,
            gameDir = gameDir(instance.id),
            request = ServerPackRequest(
                mods = serverMods(instance),
                eulaAccepted = eulaAccepted,
                memoryMb = memoryMb,
                output = PackOutput.Folder(out),
            ),
            onProgress = onProgress,
        )
    }

    private suspend fun serverMods(instance: Instance): Set<String> =
        builder.plan(gameDir(instance.id)).mods.filter { it.selectedByDefault }.map { it.path }.toSet()

    /** Server mods plus the config and script folders of the instance, as cloud uploads. */
    internal suspend fun instanceUploads(instance: Instance): List<CloudUpload> {
        val root = gameDir(instance.id)
        val uploads = ArrayList<CloudUpload>()
        // Mods selected for the server pack (server-shaped, not the full instance).
        for (rel in serverMods(instance)) {
            val file = root.resolve(rel)
            // Planned mods that are no longer regular files on disk are skipped instead of failing
            // the upload.
            if (java.nio.file.Files.isRegularFile(file)) uploads += CloudUpload(rel, file)
        }
        // Config/script trees.
        for (folder in INSTANCE_FOLDERS) {
            val source = root.resolve(folder)
            if (!Files.isDirectory(source)) continue
            for (relative in FileTrees.listFiles(source)) {
                // The remote path keeps the folder prefix, so a file foo.toml under config is
                // uploaded as "config/foo.toml".
                uploads += CloudUpload("$folder/$relative", source.resolve(relative))
            }
        }
        return uploads
    }

    private fun worldDir(instance: Instance, name: String): Path {
        // Separators and dot names are rejected, so the name always resolves to a single folder
        // directly under saves.
        require(name.isNotBlank() && !name.contains('/') && !name.contains('\\') && name != "." && name != "..") {
            "Bad world folder"
        }
        val saves = gameDir(instance.id).resolve("saves").resolve(name)
        // A folder counts as a world only if it holds a level.dat regular file.
        require(Files.isRegularFile(saves.resolve("level.dat"))) { "Not a world: $name" }
        return saves
    }

    companion object {
        /**
         * Each folder listed here is uploaded with all its files, and folders the instance lacks
         * are skipped.
         */
        val INSTANCE_FOLDERS = listOf("config", "defaultconfigs", "kubejs", "scripts", "global_packs", "openloader")
    }
}
