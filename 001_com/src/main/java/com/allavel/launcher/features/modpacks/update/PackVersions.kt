package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.modrinth.ProjectVersion
import java.time.Instant

object PackVersions {

    /**
     * Undated versions sort last. Equal dates fall back to the numeric id, where non-numeric ids
     * count as 0.
     */
    private val NEWEST_FIRST: Comparator<PackVersion> =
        compareByDescending<PackVersion> { it.published ?: Long.MIN_VALUE }
            .thenByDescending { it.id.toLongOrNull() ?: 0L }

    fun ofModrinth(versions: List<ProjectVersion>): List<PackVersion> = versions
        .filter { v -> v.files.any { it.filename.endsWith(".mrpack", ignoreCase = true) } }
        .map { v ->
            PackVersion(
                id = v.id,
                label = v.versionNumber.ifBlank { v.name },
                channel = ModrinthSource.channelOf(v.versionType),
                published = epoch(v.datePublished),
                gameVersions = v.gameVersions,
                changelog = v.changelog,
                version = v,
            )
        }
        .sortedWith(NEWEST_FIRST)

    fun ofCurseForge(files: List<CfFile>): List<PackVersion> = files
        .filter { !it.isServerPack && it.isAvailable }
        .map { f ->
            PackVersion(
                id = f.id.toString(),
                label = f.displayName.ifBlank { f.fileName },
                channel = CurseForgeSource.channelOf(f.releaseType),
                published = epoch(f.fileDate),
                gameVersions = f.minecraftVersions,
                file = f,
            )
        }
        .sortedWith(NEWEST_FIRST)

    /**
     * Expects the list newest first, as returned by ofModrinth or ofCurseForge. If currentId is
     * absent, every version counts as newer.
     */
    fun latest(newestFirst: List<PackVersion>, currentId: String, minecraftVersion: String): PackVersion? {
        val currentIndex = newestFirst.indexOfFirst { it.id == currentId }
        val newer = if (currentIndex >= 0) newestFirst.subList(0, currentIndex) else newestFirst
        // Requires an exact match of the game version string.
        val candidates = newer.filter { minecraftVersion in it.gameVersions }
        return ReleaseChannel.preferred(candidates) { it.channel }?.takeIf { it.id != currentId }
    }

    /**
     * Unparseable timestamps yield null instead of throwing.
     */
    private fun epoch(iso: String): Long? =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
}
