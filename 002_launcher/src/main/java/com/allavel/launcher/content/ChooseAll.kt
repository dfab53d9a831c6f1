package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Resolves every [opt] reference to its version concurrently, in list order. An entry whose
 * lookup fails for any reason yields `null`.
 */
private suspend fun InstanceContent.chooseAll(
    opt: List<DependencyRef>,
    source: ContentSource,
    instance: Instance,
    depType: ProjectType,
): List<Candidate?> = coroutineScope {
    // awaitAll returns results in the order of the list, so result i matches opt[i].
    opt.map { d ->
        async {
            // A failed lookup becomes null here instead of failing the other lookups.
            runCatching { choose(source, instance, depType, d) }.getOrNull()
        }
    }.awaitAll()
}
