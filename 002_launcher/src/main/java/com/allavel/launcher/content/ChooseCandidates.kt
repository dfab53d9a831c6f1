package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves a candidate for each wanted dependency concurrently and waits for
 * all of them.
 */
internal suspend fun CoroutineScope.chooseCandidates(
    wanted: List<Triple<String, Candidate, String>>,
    installed: Map<String, String>,
    source: ContentSource,
    instance: Instance,
    type: ProjectType,
): List<Candidate> = wanted.map { (projectId, pin) ->
    async { resolveCandidate(installed, projectId, pin, source, instance, type) }
}.awaitAll()
