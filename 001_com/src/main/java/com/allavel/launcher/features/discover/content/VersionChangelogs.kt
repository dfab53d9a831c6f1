package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.ui.shell.FeatureContext

/** Changelog du candidat cible, liste vide s'il n'y en a pas. */
suspend fun versionChangelogs(context: FeatureContext, candidate: Candidate): List<VersionChangelog> =
    listOfNotNull(context.services.content.changelog(candidate))
