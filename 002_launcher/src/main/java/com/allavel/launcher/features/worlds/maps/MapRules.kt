package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.storage.SafePaths

object MapRules {

    /** Slugs CurseForge des catégories de maps. */
    @Suppress("unused")
    val CHIP_SLUGS = listOf(
        "adventure", "parkour", "puzzle", "survival", "game-map", "creation",
    )

    /** `"1.21.5"` → `"1.21"` (même mineur). */
    private fun minor(v: String): String? =
        VersionPredicates.parse(v)?.core?.take(2)?.joinToString(".")

    fun fit(file: CfFile, minecraftVersion: String): MapFit = when {
        minecraftVersion in file.minecraftVersions -> MapFit.EXACT
        // The null check stops unparseable versions on both sides from matching as CLOSE through
        // null == null.
        minor(minecraftVersion) != null &&
            file.minecraftVersions.any { minor(it) == minor(minecraftVersion) } -> MapFit.CLOSE
        else -> MapFit.OTHER
    }

    /** Fichier candidat à proposer pour [minecraftVersion] : le plus récent
     *  EXACT, à défaut le plus récent CLOSE, à défaut le plus récent. */
    fun pick(files: List<CfFile>, minecraftVersion: String?): CfFile? {
        // Newest first, so each firstOrNull below returns the latest file of its tier; empty input
        // gives null.
        val usable = files.filter { it.isAvailable && !it.isServerPack }
            .sortedByDescending { it.fileDate }
        if (minecraftVersion == null) return usable.firstOrNull()
        return usable.firstOrNull { fit(it, minecraftVersion) == MapFit.EXACT }
            ?: usable.firstOrNull { fit(it, minecraftVersion) == MapFit.CLOSE }
            ?: usable.firstOrNull()
    }

    /** Version que le fichier cible (la plus haute de son spectre). */
    fun newestVersion(file: CfFile): String? =
        file.minecraftVersions.maxWithOrNull { a, b ->
            val pa = VersionPredicates.parse(a)
            val pb = VersionPredicates.parse(b)
            // Falls back to plain string order if either fails to parse, where "1.9" sorts above
            // "1.10".
            if (pa != null && pb != null) pa.compareTo(pb) else a.compareTo(b)
        }

    /** Nom de dossier dérivé du titre CurseForge, assaini pour devenir
     *  un nom de fichier sûr (`SafePaths.isSafeFileName`) ; « Map » à défaut. */
    fun folderName(title: String): String {
        // Other characters become spaces and runs collapse, e.g. "Sky/Block: 2" gives "Sky Block
        // 2".
        val cleaned = title.map { if (it.isLetterOrDigit() || it in " -_()'!&,." ) it else ' ' }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.', ' ')
            .take(60)
        return cleaned.ifEmpty { "Map" }.takeIf { SafePaths.isSafeFileName(it) } ?: "Map"
    }
}
