package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.ChangelogFormat
import com.allavel.launcher.content.VersionChangelog

internal suspend fun ModpackUpdates.versionChangelog(v: PackVersion): VersionChangelog {
    val cf = v.curseforge
    // CurseForge notes are HTML, others Markdown; blank text becomes null in both.
    return if (cf != null) {
        val text = services.curseforgeApi.changelog(cf.modId, cf.id)
        VersionChangelog(v.id, v.number, text.ifBlank { null }, ChangelogFormat.HTML)
    } else {
        VersionChangelog(v.id, v.number, v.changelog?.ifBlank { null }, ChangelogFormat.MARKDOWN)
    }
}
