package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.VersionChangelog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Each version's notes are resolved in parallel.
private suspend fun ModpackUpdates.changelogs(range: List<PackVersion>): List<VersionChangelog> =
    coroutineScope {
        // awaitAll keeps input order; one failure cancels the rest and is rethrown.
        range.map { async { versionChangelog(it) } }.awaitAll()
    }
