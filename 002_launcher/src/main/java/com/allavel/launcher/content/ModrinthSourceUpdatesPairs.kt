/*
 * Finds Modrinth updates for content files: each ContentKind gets its own parallel batch of SHA-1
 * hashes, queried with that kind's loaders and the instance's Minecraft version, then matched back
 * to files by UpdateMapping.compute.
 */
package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Recherche des updates Modrinth : une requête groupée par famille de contenu, en parallèle,
 * puis correspondance hash-pour-hash via [UpdateMapping].
 */
internal suspend fun CoroutineScope.modrinthUpdatePairs(
    files: List<ContentFile>,
    source: ModrinthSource,
    instance: Instance,
): List<Pair<ContentFile, ProjectVersion>> {
    // awaitAll waits for every kind's job and fails if any one fails.
    val families = ContentKind.entries.map { kind ->
        async {
            // Files without a sha1 are left out because the lookup is by hash.
            val batch = files.filter { it.kind == kind && it.sha1 != null }
            // Kinds with no hashed files make no API call.
            if (batch.isEmpty()) return@async emptyList()
            val hashes = batch.mapNotNull { it.sha1 }
            UpdateMapping.compute(
                batch,
                source.api.latestVersionsByHashes(
                    hashes,
                    UpdateMapping.loadersFor(kind, instance),
                    listOf(instance.minecraftVersion),
                ),
            )
        }
    }.awaitAll()
    // Results are joined in ContentKind declaration order.
    return families.flatten()
}
