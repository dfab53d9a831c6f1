package com.allavel.launcher.content

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Resolves each dependency's pinned release concurrently; a missing or failed pin yields `null`.
 */
internal suspend fun resolvePinned(
    level: List<Pair<DependencyRef, String>>,
    source: ContentSource,
): List<Candidate?> = coroutineScope {
    // Output index matches level. Fetch failures become null, so siblings keep running.
    level.map { (dep, _) ->
        async { pinnedCandidate(dep, source) }
    }.awaitAll()
}
