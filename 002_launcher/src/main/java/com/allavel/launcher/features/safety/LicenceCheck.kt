package com.allavel.launcher.features.safety

import com.allavel.launcher.content.ContentIdentity
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.modpacks.export.ExportSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

object LicenceCheck {
    internal val CONTENT = listOf("mods/", "resourcepacks/", "shaderpacks/")

    /**
     * Whether a selected file would be packed into the archive itself rather than referenced
     * from a platform under the given export format.
     */
    fun embedded(format: ExportFormat, options: ExportOptions, identity: ContentIdentity?): Boolean =
        when (format) {
            // Prism exports carry every file themselves.
            ExportFormat.PRISM -> true
            // A file whose digest is unknown has a null identity, so it always counts as embedded.
            ExportFormat.MRPACK -> identity?.modrinth == null
            ExportFormat.ENZPACK -> identity?.modrinth == null && identity?.curseforge == null
            ExportFormat.CURSEFORGE ->
                identity?.curseforge == null && options.includeUnlistedMods // unlisted files only when the option allows
        }

    suspend fun check(
        services: AppServices,
        gameDir: Path,
        format: ExportFormat,
        options: ExportOptions,
        // The files a pack was picked with; null takes them from the options.
        paths: List<String>? = null,
    ): List<LicenceIssue> = withContext(Dispatchers.IO) {
        val hasher = FileDigests()
        val store = services.content.identities

        // Keeps only files sitting directly in a content folder: "mods/a.jar" has one slash and
        // passes, while "mods/sub/a.jar" has two and is dropped. Vanilla files are included only
        // for Prism exports.
        val selected =
            (paths ?: ExportSelection.paths(gameDir, options, includeDisabledMods = format == ExportFormat.PRISM))
                .filter { p -> CONTENT.any { p.startsWith(it) } && p.count { c -> c == '/' } == 1 }

        // Identify phase: hash every selected content file and look its digest up; files that
        // cannot be read are skipped.
        val judged = selected.mapNotNull { rel ->
            runCatching { rel to store.get(hasher.of(gameDir.resolve(rel)).sha1) }.getOrNull()
        }.filter { (_, id) -> embedded(format, options, id) }

        // Judging phase: one metadata batch per platform, never one request per file. Each
        // platform only ever connects when it has something to ask about.
        val cfProjects = judged.mapNotNull { (_, id) -> id?.curseforge?.projectId?.toIntOrNull() }
            .distinct()
        val cfMods = if (cfProjects.isEmpty()) emptyMap()
        else services.curseforgeApi.mods(cfProjects).associateBy { it.id.toString() }

        val mrIds = judged.mapNotNull { (_, id) -> id?.modrinth?.projectId }.distinct()
        val mrProjects = if (mrIds.isEmpty()) emptyMap()
        else services.modrinth.projects(mrIds).associateBy { it.id }

        // Sorted by problem kind first, then by title ignoring case.
        judged.mapNotNull { (rel, id) ->
            val fileName = rel.substringAfter('/')
            // CurseForge results are keyed by their id as a string, so a project id that failed
            // the integer parse above never finds a match here.
            val cf = id?.curseforge?.let { cfMods[it.projectId] }
            val mr = id?.modrinth?.let { mrProjects[it.projectId] }
            val title = mr?.title?.takeIf { it.isNotBlank() }
                ?: cf?.name?.takeIf { it.isNotBlank() }
                ?: fileName
            // Order matters here. A CurseForge distribution block wins even when Modrinth lists an
            // acceptable licence, and a Modrinth licence is judged before bare CurseForge presence
            // is accepted.
            when {
                // The author forbids redistribution on CurseForge.
                cf?.distributionDisabled == true ->
                    LicenceIssue(rel, title, LicenceProblem.DISTRIBUTION_DISABLED)

                mr != null -> {
                    val lic = mr.license
                    val problem = LicenceRules.problem(lic?.id)
                    if (problem != null)
                        // Shows the licence name, or the licence id when the name is blank.
                        LicenceIssue(rel, title, problem, lic?.name?.takeIf { it.isNotBlank() } ?: lic?.id)
                    else null
                }

                // Known on CurseForge and not marked as non-distributable: no issue.
                cf != null -> null

                // Neither platform vouches for the file.
                else -> LicenceIssue(rel, title, LicenceProblem.UNKNOWN_ORIGIN)
            }
        }.sortedWith(compareBy({ it.problem.ordinal }, { it.title.lowercase() }))
    }
}
