package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CfFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// ── Changelogs (parallèles) ───────────────────────────────────────────────

internal suspend fun CoroutineScope.changelogsOf(
    source: CurseForgeSource, range: List<CfFile>, modId: Int,
) = range.map { file ->
    async {
        // One concurrent fetch per file. awaitAll keeps input order but fails if any fetch fails.
        // Blank changelogs become null.
        VersionChangelog(
            id = file.id.toString(),
            version = file.displayName.ifBlank { file.fileName },
            body = source.catalog.changelog(modId, file.id)
                ?.takeIf { it.isNotBlank() },
            format = ChangelogFormat.HTML, // les changelogs CurseForge sont du HTML
        )
    }
}.awaitAll()
