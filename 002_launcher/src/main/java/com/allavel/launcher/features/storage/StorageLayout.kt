/*
 * Maps each StorageCategory to the paths it covers under the launcher's root and cache folders.
 * Fixed cache locations are built once as fields. CACHE_OTHER and OTHER are recomputed on every
 * call by listing a folder and dropping known names, so they follow what is on disk at that
 * moment. StorageScanner calls locations once per category.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.core.platform.LauncherPaths
import java.nio.file.Files
import java.nio.file.Path

/**
 * Os caminhos que o launcher lê/escreve, agrupados por [StorageCategory];
 * ver [locations] para cada categoria.
 */
class StorageLayout(val paths: LauncherPaths) {
    val updates: Path = paths.root.resolve("updates")
    val cacheImages: Path = paths.cache.resolve("images")
    /**
     * Mixes folders with a single JSON file; the measuring side has to accept both a file and a
     * tree.
     */
    val cacheContent: List<Path> = listOf(
        paths.cache.resolve("content"),
        paths.cache.resolve("modrinth"),
        paths.cache.resolve("curseforge"),
        paths.cache.resolve("modrinth-origins.json"),
    )
    val cacheDownloads: List<Path> = listOf(
        paths.cache.resolve("java-runtime"),
        paths.cache.resolve("installers"),
    )

    /** Tudo em cache/ fora das pastas reconhecidas acima. */
    fun cacheOther(): List<Path> {
        // Matching is by last name segment only, so "images", "content", "java-runtime" and the
        // rest are excluded, whatever else their full paths differ in.
        val known = (listOf(cacheImages) + cacheContent + cacheDownloads)
            .map { it.fileName.toString() }.toSet()
        return children(paths.cache).filter { it.fileName.toString() !in known }
    }

    fun locations(category: StorageCategory): List<Path> = when (category) {
        StorageCategory.INSTANCES -> listOf(paths.instances)
        StorageCategory.VERSIONS -> listOf(paths.versions)
        StorageCategory.LIBRARIES -> listOf(paths.libraries)
        StorageCategory.ASSETS -> listOf(paths.assets)
        StorageCategory.RUNTIMES -> listOf(paths.runtimes)
        StorageCategory.CACHE_IMAGES -> listOf(cacheImages)
        StorageCategory.CACHE_CONTENT -> cacheContent
        StorageCategory.CACHE_DOWNLOADS -> cacheDownloads
        StorageCategory.CACHE_OTHER -> cacheOther()
        StorageCategory.UPDATES -> listOf(updates)
        StorageCategory.BACKUPS -> listOf(paths.backups)
        StorageCategory.TRASH -> listOf(paths.trash)
        StorageCategory.LOGS -> listOf(paths.logs)
        // Known names include the whole cache folder and updates, so their contents are never
        // counted twice here.
        StorageCategory.OTHER -> {
            val known = setOf(
                paths.instances, paths.versions, paths.libraries, paths.assets,
                paths.runtimes, paths.cache, updates, paths.backups,
                paths.trash, paths.logs,
            ).map { it.fileName.toString() }.toSet()
            children(paths.root).filter { it.fileName.toString() !in known }
        }
    }

    /**
     * Only direct children, not recursive; a missing path or a non-folder gives an empty list, and
     * use closes the directory stream.
     */
    private fun children(dir: Path): List<Path> =
        if (Files.isDirectory(dir)) Files.list(dir).use { it.toList() } else emptyList()
}
