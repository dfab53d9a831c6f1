package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope

/**
 * Computes all available updates for [files] across every [ContentKind] concurrently.
 * Results are concatenated in [ContentKind] order.
 */
class UpdatesPairs(
    private val files: List<ContentFile>,
    private val source: ModrinthSource,
    private val instance: Instance,
) {
    /** Runs one request per kind concurrently; returns the concatenated update pairs. */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<ContentFile, ProjectVersion>> {
        val perKind = ContentKind.entries.map { kind ->
            scope.async {
                UpdatesPairsForKind(files, source, kind, instance).invoke(this)
            }
        }
        // awaitAll keeps the order of perKind, so results follow ContentKind.entries order; if any
        // kind's request fails, awaitAll throws instead of returning partial results.
        return perKind.awaitAll().flatten()
    }
}
