package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Loads the changelog of a candidate row in the version choice through
 * [InstanceContent.changelog]; the list is empty when there is no changelog.
 */
class VersionChoiceRowChangelogLoader(
    private val context: FeatureContext,
    private val candidate: Candidate,
) {
    suspend fun load(): List<VersionChangelog> {
        val content = context.services.content
        // A null changelog becomes an empty list, so callers never get null; otherwise the list
        // holds exactly one entry.
        val changelog = content.changelog(candidate) ?: return emptyList()

        return listOf(changelog)
    }
}
