package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import java.nio.file.Files
import java.nio.file.Path

/**
 * Which files of an instance go into an export. Built from the
 * game-directory tree itself. Paths come back relative to the game
 * directory, with "/" separators, and only safe ones are kept.
 */
object ExportSelection {
    private val OPTION_FILES = listOf("options.txt", "optionsof.txt", "optionsshaders.txt")
    private val CONFIG_DIRS = listOf("config", "defaultconfigs")

    /**
     * @param includeDisabledMods whether ".jar.disabled" files in the mods
     *   folder are included as well.
     */
    fun paths(
        gameDir: Path,
        options: ExportOptions,
        includeDisabledMods: Boolean = false,
    ): List<String> {
        // Keeps insertion order and drops paths added twice, so each file appears once in the
        // order collected.
        val out = LinkedHashSet<String>()
        fun collectTree(dir: String, filter: (String) -> Boolean = { true }) {
            val root = gameDir.resolve(dir)
            val tree = FileTrees.listFiles(root)
            // Each listed name gets its folder as a prefix, so "a.jar" under mods becomes
            // "mods/a.jar".
            tree.filter(filter).forEach { out.add("$dir/$it") }
        }
        // Top-level jars only.
        collectTree("mods") {
            // A name with '/' lies in a subfolder, so only jars directly inside mods pass.
            !it.contains('/') &&
                (it.endsWith(".jar") || (includeDisabledMods && it.endsWith(".jar.disabled")))
        }
        if (options.configs) CONFIG_DIRS.forEach { collectTree(it) }
        if (options.resourcePacks) collectTree("resourcepacks")
        if (options.shaderPacks) collectTree("shaderpacks")
        if (options.worlds) {
            // Leave out each world's session.lock.
            collectTree("saves") { !it.endsWith("/session.lock") }
        }
        if (options.options) {
            // Only option files that exist as regular files in the game directory itself are
            // added.
            OPTION_FILES.filter { Files.isRegularFile(gameDir.resolve(it)) }.forEach(out::add)
        }
        // Filtering comes last, so an unsafe path is dropped whichever folder it came from.
        return out.filter(SafePaths::isSafeRelativePath)
    }
}
