package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.storage.SafePaths

/**
 * Pure decision logic for the Adventure Maps browser ([MapsScreen]): version fit grading, file
 * picking, caption versions and folder names.
 *
 * [fit] reads `CfFile.minecraftVersions`, so compatibility is graded per chosen file against the
 * instance.
 */
object MapRules {

    /** The Maps section's quick chips as CurseForge slugs. */
    val CHIP_SLUGS: List<String> = listOf("adventure", "parkour", "puzzle", "survival", "game-map", "creation")

    /** The `major.minor` prefix of [version], or null for anything [VersionPredicates.parse] rejects. */
    private fun minor(version: String): String? =
        VersionPredicates.parse(version)?.core?.take(2)?.joinToString(".")

    /**
     * EXACT when the file lists [minecraftVersion] itself, CLOSE when it ships the instance's
     * `major.minor` at a different patch, OTHER for the rest.
     */
    fun fit(file: CfFile, minecraftVersion: String): MapFit {
        if (minecraftVersion in file.minecraftVersions) return MapFit.EXACT
        // An instance version that does not parse can never be CLOSE.
        val line = minor(minecraftVersion) ?: return MapFit.OTHER
        // Example: instance 1.20.4 and a file listing 1.20.1 both reduce to 1.20, so the fit is
        // CLOSE.
        return if (file.minecraftVersions.any { minor(it) == line }) MapFit.CLOSE else MapFit.OTHER
    }

    /**
     * Which file the Install button takes from [files], or null when nothing is downloadable.
     * Prefers an EXACT fit, then a CLOSE one, then the first usable file. [minecraftVersion] null
     * means no version to match: the first usable file wins.
     */
    fun pick(files: List<CfFile>, minecraftVersion: String?): CfFile? {
        // Server packs and unavailable files are dropped, and the rest sorted newest first, so
        // every tier below takes its most recent file.
        val usable = files
            .filter { it.isAvailable && !it.isServerPack }
            .sortedByDescending { it.fileDate }
        if (minecraftVersion == null) return usable.firstOrNull()
        // An EXACT fit wins even over a newer CLOSE file, because each tier is searched separately
        // over the newest-first list.
        return usable.firstOrNull { fit(it, minecraftVersion) == MapFit.EXACT }
            ?: usable.firstOrNull { fit(it, minecraftVersion) == MapFit.CLOSE }
            ?: usable.firstOrNull()
    }

    /**
     * The newest of [file]'s `minecraftVersions`, or null when it lists none. Versions that
     * [VersionPredicates.parse] rejects are compared as plain strings.
     */
    fun newestVersion(file: CfFile): String? =
        file.minecraftVersions.maxWithOrNull { a, b ->
            val pa = VersionPredicates.parse(a)
            val pb = VersionPredicates.parse(b)
            // If either side fails to parse, both are compared as plain strings.
            if (pa != null && pb != null) pa.compareTo(pb) else a.compareTo(b)
        }

    /**
     * A filesystem-safe folder name derived from [title]: unsupported characters become spaces,
     * whitespace runs collapse, trailing dots and spaces are dropped and the result is capped at 60
     * characters. Falls back to `Map` when nothing safe remains.
     */
    fun folderName(title: String): String {
        val cleaned = title
            .map { ch -> if (ch.isLetterOrDigit() || ch in " -_()'!&,.") ch else ' ' }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.', ' ')
            .take(60)
        // A title like "???" becomes only spaces, trims to empty and falls back to "Map".
        return cleaned.takeIf { it.isNotEmpty() && SafePaths.isSafeFileName(it) } ?: "Map"
    }
}
