package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance

/**
 * Resolve a dependency's chosen [pin] into the exact [Candidate] to install, or null to skip it.
 *
 * Already has that dependency id installed → skip. The [pin] is honoured only when it belongs to
 * this dependency ([Candidate.projectId] matches [projectId]) **and** is compatible here
 * ([source] [ContentSource.isCompatible]). Otherwise fall back to the project's best release by
 * [ReleaseChannel.preferred]; null when there is none.
 */
private suspend fun resolveChosenCandidate(
    installed: Map<String, String>,
    projectId: String,
    pin: Candidate?,
    source: ContentSource,
    instance: Instance,
    depType: ProjectType,
): Candidate? {
    // Checked first, so an installed dependency is skipped without looking at the pin or querying
    // the source.
    if (projectId in installed) return null
    // A pin for another project, or one incompatible here, is dropped in favour of the preferred
    // release.
    val fromPin = pin?.takeIf { it.projectId == projectId && source.isCompatible(it, instance, depType) }
    return fromPin ?: ReleaseChannel.preferred(source.candidates(projectId, instance, depType)) { it.channel }
}
