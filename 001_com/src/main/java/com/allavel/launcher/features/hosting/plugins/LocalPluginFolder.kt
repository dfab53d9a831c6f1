/*
 * Keeps a local server's plugin jars as files under its server directory, with enabled jars in
 * "plugins" and disabled ones in "plugins/disabled". Listing, reading descriptor info, installing
 * staged downloads, moving and deleting all resolve relative paths against serverDir. Origin
 * records and staged downloads live under the ".allavel" folder of the same directory.
 */
package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name

/**
 * The plugin folder of a server stored on the local disk.
 */
class LocalPluginFolder(
    val serverId: String,
    private val serverDir: Path,
    private val trash: Trash,
) : PluginFolder {

    override val key: String = "local:$serverId"

    // Deleting moves jars to the trash.
    override val deletesPermanently get() = false

    override val origins: JsonFileStore<PluginOrigins> = JsonFileStore(
        file = serverDir.resolve(".allavel").resolve("plugins.json"),
        serializer = PluginOrigins.serializer(),
    ) { PluginOrigins() }

    override val staging: Path get() = serverDir.resolve(".allavel").resolve("downloads")

    private fun path(relative: String): Path = serverDir.resolve(relative)

    /**
     * Enabled jars come first, then disabled ones, each tagged with the folder it was found in.
     */
    override suspend fun jars(): List<PluginJar> =
        listOf("plugins", "plugins/disabled").flatMap { root ->
            val dir = path(root)
            // A missing folder contributes no jars instead of failing the listing.
            if (!Files.isDirectory(dir)) return@flatMap emptyList()
            // use closes the directory stream once the matching files are collected.
            Files.list(dir).use { stream ->
                stream.filter { it.isJar() }.toList()
            }.map { file ->
                PluginJar(
                    file.name,
                    root,
                    Files.size(file),
                    Files.getLastModifiedTime(file).toString(),
                )
            }
        }

    override suspend fun info(jar: PluginJar, withSha1: Boolean): JarInfo {
        val file = path(jar.path)
        val (name, version) = PluginDescriptor.read(file)
        // A failed hash gives a null sha1 instead of failing the whole call.
        return JarInfo(
            name = name,
            version = version,
            sha1 = if (withSha1) runCatching { Hashing.hashFile(file, "SHA-1") }.getOrNull() else null,
        )
    }

    override suspend fun put(staged: Path, fileName: String) {
        val folder = Files.createDirectories(path("plugins"))
        val target = folder.resolve(fileName)
        // An existing file with the same name goes to the trash before being replaced.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            // The trash name joins serverId and fileName, so server s1 and a.jar give s1-a.jar.
            trash.move(target, "plugins", "$serverId-${fileName}")
        }
        Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING)
    }

    @Throws(IOException::class)
    override suspend fun move(jar: PluginJar, target: String) {
        val to = path(target)
        Files.createDirectories(to.parent)
        // Without REPLACE_EXISTING this throws when a file already exists at the target.
        Files.move(path(jar.path), to)
    }

    override suspend fun delete(jar: PluginJar): Path =
        trash.move(path(jar.path), "plugins", "$serverId-${jar.fileName}")

    /**
     * Only regular, non-link files whose names end in lowercase ".jar" and pass the name check
     * count.
     */
    private fun Path.isJar(): Boolean =
        name.endsWith(".jar") && Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS) && SafePaths.isSafeFileName(name)
}
