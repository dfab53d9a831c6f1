package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance

private suspend fun InstanceContent.chooseCandidateOrNull(
    source: ContentSource, instance: Instance, depType: ProjectType, d: DependencyRef,
): Candidate? = try {
    choose(source, instance, depType, d)
} catch (e: Throwable) {
    null
}
