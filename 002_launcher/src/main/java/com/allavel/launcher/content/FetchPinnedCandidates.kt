package com.allavel.launcher.content

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Results match `level` by index, with null marking a skipped or failed fetch; the paired string
 * is ignored.
 */
internal suspend fun CoroutineScope.fetchPinnedCandidates(
    level: List<Pair<DependencyRef, String>>,
    source: ContentSource,
): List<Candidate?> = level.map { (dep, _) ->
    async { fetchPinnedCandidate(dep, source) }
}.awaitAll()
