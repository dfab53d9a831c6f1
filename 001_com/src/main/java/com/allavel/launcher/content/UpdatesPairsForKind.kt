package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Computes update pairs for a single [ContentKind].
 * Each kind gets its own latestVersionsByHashes request on the source's Modrinth client.
 */
class UpdatesPairsForKind(
    private val files: List<ContentFile>,
    private val source: ModrinthSource,
    private val kind: ContentKind,
    private val instance: Instance,
) {
    /**
     * Sends one latestVersionsByHashes request for [kind] and maps the result with [UpdateMapping].
     * Returns an empty list immediately if no files of [kind] have a known hash.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<ContentFile, ProjectVersion>> {
        // Files without a SHA-1 cannot be matched by hash, so they never get an update pair.
        val sameKind = files.filter { it.kind == kind && it.sha1 != null }
        // Avoids sending a request with no hashes.
        if (sameKind.isEmpty()) return emptyList()
        // The filter leaves no null sha1, so hashes matches sameKind one-to-one; mapNotNull only
        // narrows the type.
        val hashes = sameKind.mapNotNull { it.sha1 }
        val loaders = UpdateMapping.loadersFor(kind, instance)
        val versions = listOf(instance.minecraftVersion)
        val latestByHash = source.api.latestVersionsByHashes(
            hashes,
            loaders,
            versions,
        )
        return UpdateMapping.compute(sameKind, latestByHash)
    }
}
