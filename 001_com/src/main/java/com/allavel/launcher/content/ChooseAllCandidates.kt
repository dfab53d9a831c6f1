package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Each pick runs in parallel; a null means choosing that dependency failed.
private suspend fun InstanceContent.chooseAllCandidates(
    opt: List<DependencyRef>,
    source: ContentSource,
    instance: Instance,
    depType: ProjectType,
): List<Candidate?> = coroutineScope {
    // Results keep the order of opt. A failed pick yields null and doesn't cancel its siblings.
    opt.map { d -> async { chooseCandidateOrNull(source, instance, depType, d) } }.awaitAll()
}
