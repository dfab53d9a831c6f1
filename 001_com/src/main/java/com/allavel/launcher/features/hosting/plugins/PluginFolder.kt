package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.storage.JsonFileStore
import java.io.IOException
import java.nio.file.Path

/** One plugin-like folder. */
interface PluginFolder {
    /** Folder key, such as `plugins` or `plugins/disabled`. */
    val key: String
    val origins: JsonFileStore<PluginOrigins>
    val staging: Path

    /** Whether [delete] removes the file for good. */
    val deletesPermanently: Boolean
    /**
     * By default there is no limit on file size.
     */
    val maxFileBytes: Long get() = Long.MAX_VALUE

    /** Jars in this folder. */
    suspend fun jars(): List<PluginJar>

    /** Origin info for [jar], optionally with its SHA-1. */
    suspend fun info(jar: PluginJar, withSha1: Boolean = false): JarInfo

    /** Adds a staged jar under [fileName]. */
    suspend fun put(staged: Path, fileName: String)

    /** Moves [jar] to [target]. */
    @Throws(IOException::class)
    suspend fun move(jar: PluginJar, target: String)

    /** Removes [jar] from the folder. */
    suspend fun delete(jar: PluginJar): Path?

    /**
     * Keys of the plugins folder and its disabled subfolder.
     */
    companion object {
        const val PLUGINS = "plugins"
        const val DISABLED = "plugins/disabled"
    }
}
