package com.allavel.launcher.content

/**
 * Fetch one dependency's pinned candidate: fetch the exact version and attribute
 * it to the dep's project. A dep without a version, or a failed fetch, yields null.
 */
internal suspend fun fetchPinnedCandidate(dep: DependencyRef, source: ContentSource): Candidate? {
    val versionId = dep.versionId ?: return null
    // Any exception from the fetch is caught here and becomes null instead of propagating.
    return runCatching { source.candidate(versionId, dep.projectId) }.getOrNull()
}
