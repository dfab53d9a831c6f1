package com.allavel.launcher.features.safety

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.modpacks.export.ExportSelection
import java.nio.file.Path

/**
 * Runs the export-licence scan: picks the content files the exported pack will embed, identifies
 * each by hash, looks up its CurseForge / Modrinth record, and returns the ones worth warning
 * about, sorted by problem and then by title. Pure data shaping around network lookups; a file
 * that can't be hashed is skipped rather than failing the whole export over advisory information.
 */
suspend fun checkLicenceIssues(
    services: AppServices,
    gameDir: Path,
    options: ExportOptions,
    format: ExportFormat,
): List<LicenceIssue> {
    val digests = FileDigests()
    val identities = services.content.identities

    // Exactly one slash keeps only files directly inside a content folder, e.g. "mods/a.jar" but
    // not "mods/sub/a.jar".
    val paths = ExportSelection.paths(gameDir, options, format == ExportFormat.PRISM)
        .filter { rel -> LicenceCheck.CONTENT.any { rel.startsWith(it) } && rel.count { it == '/' } == 1 }

    // relPath → identity for every file of the embedded kinds.
    val hits = paths
        .mapNotNull { rel ->
            runCatching { rel to identities.get(digests.of(gameDir.resolve(rel)).sha1) }.getOrNull()
        }
        .filter { (_, id) -> LicenceCheck.embedded(format, options, id) }

    // Keys are stringified to match the identity's project id. A non-numeric id never matches, so
    // that file falls through to Modrinth or UNKNOWN_ORIGIN. An empty list skips the API call.
    val cfMods = hits
        .mapNotNull { it.second?.curseforge?.projectId?.toIntOrNull() }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.let { ids -> services.curseforgeApi.mods(ids).associateBy { it.id.toString() } }
        .orEmpty()
    val mrProjects = hits
        .mapNotNull { it.second?.modrinth?.projectId }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.let { ids -> services.modrinth.projects(ids).associateBy { it.id } }
        .orEmpty()

    // Output ranks by LicenceProblem declaration order, then by title ignoring case.
    return hits.mapNotNull { (rel, identity) ->
        val fileName = rel.substringAfter('/')
        val cf = identity?.curseforge?.let { cfMods[it.projectId] }
        val mr = identity?.modrinth?.let { mrProjects[it.projectId] }
        // Title: Modrinth project title → CF mod name → bare filename.
        val title = mr?.title?.takeIf { it.isNotBlank() }
            ?: cf?.name?.takeIf { it.isNotBlank() }
            ?: fileName
        when {
            // Checked before the Modrinth branch, so a CurseForge distribution block is reported
            // even when the Modrinth licence would allow the file.
            cf != null && cf.distributionDisabled ->
                LicenceIssue(rel, title, LicenceProblem.DISTRIBUTION_DISABLED)
            // A licence the rules accept yields null, dropping the file from the result.
            mr != null -> LicenceRules.problem(mr.license?.id)?.let { problem ->
                LicenceIssue(rel, title, problem, mr.license?.name?.takeIf { it.isNotBlank() } ?: mr.license?.id)
            }
            cf != null -> null // identified on CurseForge, confirmed distributable
            else -> LicenceIssue(rel, title, LicenceProblem.UNKNOWN_ORIGIN)
        }
    }.sortedWith(compareBy({ it.problem.ordinal }, { it.title.lowercase() }))
}
