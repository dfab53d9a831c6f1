package com.allavel.launcher.content

/**
 * The curator's pinned release for a dependency, when it names an exact `versionId` — a single fetch
 * with no compatibility filter. Null when the pin is absent or the release can't be fetched.
 */
internal suspend fun pinnedCandidate(dep: DependencyRef, source: ContentSource): Candidate? =
    dep.versionId?.let { versionId -> runCatching { source.candidate(versionId, dep.projectId) }.getOrNull() }
