package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.modrinth.ProjectVersion
import java.time.Instant

/**
 * Normalisation des listes de versions des sources amont vers [PackVersion].
 *
 * Les objets d'origine (`ProjectVersion` / `CfFile`) sont embarqués dans
 * chaque [PackVersion] pour que l'appelant les ait sous la main.
 */
object PackVersions {

    /** Date publiée la plus récente d'abord (date inconnue en dernier) ; à égalité, l'`id` numérique le plus élevé. */
    private val NEWEST_FIRST: Comparator<PackVersion> =
        compareByDescending<PackVersion> { it.published ?: Long.MIN_VALUE }
            .thenByDescending { it.id.toLongOrNull() ?: 0L }

    /** Versions d'un projet Modrinth, les plus récentes d'abord. Seules les versions qui ont un `.mrpack` parmi leurs fichiers sont gardées. */
    fun ofModrinth(versions: List<ProjectVersion>): List<PackVersion> =
        versions
            .filter { v -> v.files.any { it.filename.endsWith(".mrpack", ignoreCase = true) } }
            .map { v ->
                PackVersion(
                    id = v.id,
                    // `versionNumber` vide : `name` prend le relais.
                    number = v.versionNumber.ifBlank { v.name },
                    channel = ModrinthSource.channelOf(v.versionType),
                    published = epoch(v.datePublished),
                    gameVersions = v.gameVersions,
                    changelog = v.changelog,
                    modrinth = v,
                )
            }
            .sortedWith(NEWEST_FIRST)

    /** Versions d'un projet CurseForge, les plus récentes d'abord. Les packs serveur et les fichiers indisponibles sont exclus. */
    fun ofCurseForge(files: List<CfFile>): List<PackVersion> =
        files
            .filter { !it.isServerPack && it.isAvailable }
            .map { f ->
                PackVersion(
                    id = f.id.toString(),
                    number = f.displayName.ifBlank { f.fileName },
                    channel = CurseForgeSource.channelOf(f.releaseType),
                    published = epoch(f.fileDate),
                    gameVersions = f.minecraftVersions,
                    curseforge = f,
                )
            }
            .sortedWith(NEWEST_FIRST)

    /**
     * La meilleure mise à jour **compatible** avec `minecraftVersion` qui
     * *précède* la version installée (`currentId`) dans la liste triée — ou
     * `null` s'il n'y a rien de mieux.
     *
     * Ne filtre que sur la présence de `minecraftVersion` dans `gameVersions`,
     * sans vérifier la compatibilité de *loader* (Forge, Fabric, NeoForge…).
     */
    fun latest(newestFirst: List<PackVersion>, currentId: String, minecraftVersion: String): PackVersion? {
        // The list must already be sorted newest first, as ofModrinth and ofCurseForge return it,
        // so every entry before the installed version counts as newer. With [v5, v4, v3] and
        // currentId "v3", idx is 2 and only v5 and v4 stay candidates. If the installed id appears
        // twice, the first match wins.
        val idx = newestFirst.indexOfFirst { it.id == currentId }
        // `idx < 0` (version installée introuvable dans la liste) : toute la
        // liste reste candidate.
        val candidates = (if (idx >= 0) newestFirst.subList(0, idx) else newestFirst)
            .filter { minecraftVersion in it.gameVersions }
        // ReleaseChannel.preferred picks the channel among the compatible newer versions. When it
        // yields null, no update is offered.
        val pick = ReleaseChannel.preferred(candidates) { it.channel } ?: return null
        // Garde-fou : ne jamais proposer la version installée elle-même.
        return pick.takeIf { it.id != currentId }
    }

    /** Date ISO 8601 → epoch ms (`null` si la date ne se lit pas). */
    private fun epoch(iso: String): Long? =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
}
