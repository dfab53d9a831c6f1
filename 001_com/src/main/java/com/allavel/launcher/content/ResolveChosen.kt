/*
 * Runs one chosenCandidate call per wanted entry inside a coroutine scope, so if any call throws,
 * the others are cancelled and the exception propagates.
 */
package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Resolves each wanted dependency's release concurrently; an already-installed dep yields `null`.
 */
internal suspend fun resolveChosen(
    wanted: List<Triple<String, Candidate?, String>>,
    installed: Map<String, String>,
    source: ContentSource,
    instance: Instance,
    type: ProjectType,
): List<Candidate?> = coroutineScope {
    // The third element of each triple is ignored here, and awaitAll keeps input order, so result
    // i belongs to wanted[i].
    wanted.map { (projectId, pin, _) ->
        async { chosenCandidate(installed, projectId, pin, source, instance, type) }
    }.awaitAll()
}
