package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance

/**
 * The release a dependency should actually install: skipped if already present, else the curator's
 * [pin] when it matches the project and is still compatible, else the preferred release by channel.
 */
internal suspend fun chosenCandidate(
    installed: Map<String, String>,
    projectId: String,
    pin: Candidate?,
    source: ContentSource,
    instance: Instance,
    type: ProjectType,
): Candidate? = when {
    // Checked before the pin, so an installed dependency is skipped even when its pin is valid.
    installed.containsKey(projectId) -> null
    // A pin naming another project falls through to the channel-preferred release.
    pin != null && pin.projectId == projectId && source.isCompatible(pin, instance, type) -> pin
    else -> ReleaseChannel.preferred(source.candidates(projectId, instance, type)) { it.channel }
}
