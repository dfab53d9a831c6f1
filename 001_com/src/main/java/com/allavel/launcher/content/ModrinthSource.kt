package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * [ContentSource] over the Modrinth API.
 *
 * It translates Modrinth's wire types into the content layer's neutral types ([ProviderRef],
 * [Candidate], [ContentUpdate]) and keeps a small project-metadata cache.
 */
class ModrinthSource(internal val api: ModrinthClient) : ContentSource {

    override val provider = ContentProvider.MODRINTH
    override val precedence = 0

    data class ProjectInfo(
        val title: String,
        val slug: String?,
        val iconUrl: String?,
        val projectType: String,
    ) {
        companion object {
            fun of(p: Project) = ProjectInfo(p.title, p.slug, p.iconUrl, p.projectType)
        }
    }

    /** Project metadata cache, reused across calls. */
    private val projectCache = ConcurrentHashMap<String, ProjectInfo>()

    private suspend fun projects(ids: Collection<String>): Map<String, ProjectInfo> {
        // Only ids not yet cached are fetched, once each. Ids the API does not return are not
        // cached either, so they are asked for again on every later call.
        val missing = ids.distinct().filter { !projectCache.containsKey(it) }
        if (missing.isNotEmpty()) {
            // Concurrent callers may fetch the same id at once; the later write replaces the
            // earlier one.
            api.projects(missing).forEach { projectCache[it.id] = ProjectInfo.of(it) }
        }
        // The result is keyed by the requested ids, and an id with no metadata is left out rather
        // than mapped to null.
        return ids.mapNotNull { id -> projectCache[id]?.let { id to it } }.toMap()
    }

    override suspend fun identify(files: List<ContentFile>): Map<String, ProviderRef> {
        // Files without a SHA-1 are not looked up and get no ref.
        val sha1s = files.mapNotNull { it.sha1 }
        val versions = api.versionsByHashes(sha1s)
        val infos = projects(versions.values.map(ProjectVersion::projectId))
        // A version whose project metadata is missing still gets a ref, with an empty title and
        // type "mod".
        return versions.mapValues { (_, v) -> refOf(v, infos[v.projectId]) }
    }

    override suspend fun findProject(idOrSlug: String): SourceProject? {
        val p = api.projectOrNull(idOrSlug) ?: return null
        // Warms the cache so later lookups of this id skip the network.
        projectCache[p.id] = ProjectInfo.of(p)
        return SourceProject(p.id, p.title)
    }

    override suspend fun candidate(versionId: String, projectId: String?): Candidate? {
        val v = api.versionOrNull(versionId) ?: return null
        // The project is taken from the version itself, not from the projectId argument.
        val infos = projects(listOf(v.projectId))
        return candidateOf(v, infos[v.projectId])
    }

    override suspend fun candidates(
        projectId: String,
        instance: Instance,
        type: ProjectType,
    ): List<Candidate> {
        // Pin at the API by the type's loader set + the instance's game version, then re-check client-side.
        val loaders = when (type) {
            ProjectType.MOD -> instance.loader.compatibleIds.toSet()
            ProjectType.DATA_PACK -> setOf("datapack")
            else -> emptySet()
        }
        // The project can be gone upstream: a not-found error yields an empty list. Other client errors propagate.
        val versions = try {
            api.versions(projectId, loaders, listOf(instance.minecraftVersion))
        } catch (e: ModrinthException) {
            if (e.isNotFound) return emptyList()
            throw e
        }
        val sorted = versions
            .filter { v -> Compatibility.isCompatible(v, instance, type) && v.primaryFile != null }
            .sortedByDescending { it.datePublished }
        // Project metadata is only fetched when some version fits.
        if (sorted.isEmpty()) return emptyList()
        // Info can be null; candidates are then built with fallback title, slug and type.
        val info = projects(listOf(projectId))[projectId]
        return sorted.mapNotNull { candidateOf(it, info) }
    }

    override fun isCompatible(candidate: Candidate, instance: Instance, type: ProjectType): Boolean =
        Compatibility.isCompatible(candidate.gameVersions, candidate.loaders, instance, type)

    override suspend fun projectTitles(projectIds: Collection<String>): Map<String, String> =
        // Best-effort enrichment: the id→title map only when the batched lookup succeeds; on any
        // failure an empty map, so the caller keeps showing bare ids.
        runCatching { projects(projectIds) }
            .getOrDefault(emptyMap())
            .mapValues { (_, info) -> info.title }
            .filterValues { it.isNotBlank() }

    override suspend fun updates(instance: Instance, files: List<ContentFile>): List<ContentUpdate> {
        // Each file with a ref of this source is paired with its preferred newer version, looked up concurrently.
        val pairs = coroutineScope {
            // Files with no ref for this provider are never checked.
            files.mapNotNull { f -> f.ref(provider)?.let { ref -> f to ref } }
                .map { (f, ref) ->
                    async {
                        // Unlike candidates, a not-found error is not caught here. Any failing
                        // lookup cancels the sibling lookups and the whole call throws.
                        val versions = api.versions(
                            ref.projectId,
                            UpdateMapping.loadersFor(f.kind, instance),
                            listOf(instance.minecraftVersion),
                        )
                        // Only a preferred version whose id differs from the installed one counts
                        // as an update.
                        pickPreferred(versions)?.takeIf { it.id != ref.versionId }?.let { f to it }
                    }
                }.awaitAll()
                .filterNotNull()
        }
        // Metadata for all updated projects is fetched in one batch after every lookup has
        // finished.
        val infos = projects(pairs.map { it.second.projectId })
        return pairs.mapNotNull { (file, v) ->
            candidateOf(v, infos[v.projectId])?.let { ContentUpdate(file, it) }
        }
    }

    override suspend fun changelogs(instance: Instance, update: ContentUpdate): List<VersionChangelog> {
        val projectId = update.latest.projectId
        // Changelogs picks the range between the installed and the latest version; this method only
        // supplies the project's versions and both anchors.
        val versions = api.versions(projectId, UpdateMapping.loadersFor(update.file.kind, instance), listOf(instance.minecraftVersion))
        val sorted = versions.sortedByDescending { it.datePublished }
        // Versions are passed newest first. The installed id may be null when the file has no ref
        // for this provider.
        var range = Changelogs.between(sorted, { it.id }, update.file.ref(provider)?.versionId, update.latest.versionId)
        // With no usable range, the latest version is fetched directly so at least one entry is
        // shown; if that is gone too, the list is empty.
        if (range.isEmpty()) range = listOfNotNull(api.versionOrNull(update.latest.versionId))
        return range.map { VersionChangelog(it.id, it.versionNumber, it.changelog?.takeIf(String::isNotBlank), ChangelogFormat.MARKDOWN) }
    }

    override suspend fun versionChoices(
        projectId: String,
        instance: Instance,
        type: ProjectType,
        all: Boolean,
    ): List<VersionChoice> {
        val loaders = when (type) {
            ProjectType.MOD -> instance.loader.compatibleIds.toSet()
            ProjectType.DATA_PACK -> setOf("datapack")
            // Only this listing narrows shader versions by loader; candidates sends no loader
            // filter for shaders.
            ProjectType.SHADER -> ProjectType.SHADER.filterLoaders.toSet()
            else -> emptySet()
        }
        val versions = try {
            // With all set, no loader or game-version filter is sent, so mismatches arrive and are
            // flagged below.
            if (all) api.versions(projectId) else api.versions(projectId, loaders, listOf(instance.minecraftVersion))
        } catch (e: ModrinthException) {
            if (e.isNotFound) return emptyList() // project gone upstream: empty list, never a throw
            throw e
        }
        val info = projects(listOf(projectId))[projectId]
        // Only installable rows (a primary file, their own project) survive, each carrying its
        // publish time, changelog and the compatibility verdict for the current target.
        return versions
            .filter { it.primaryFile != null && it.projectId == projectId }
            .mapNotNull { v ->
                candidateOf(v, info)?.let { c ->
                    VersionChoice(
                        candidate = c,
                        publishedAt = VersionChoices.parseTime(v.datePublished),
                        changelog = v.changelog?.takeIf(String::isNotBlank),
                        format = ChangelogFormat.MARKDOWN,
                        compatible = Compatibility.isCompatible(v, instance, type),
                    )
                }
            }
            // "Show all versions" admits flagged mismatches; the filtered view keeps only
            // rows compatible with the current target.
            .filter { all || it.compatible }
    }

    override fun downloadRequest(candidate: Candidate, target: Path): DownloadRequest {
        // A missing URL throws IllegalStateException.
        val url = candidate.file.url ?: error("Modrinth files always have a URL")
        // Prefer SHA-512 when present; a download without any hash is refused.
        val checksums = listOfNotNull(
            Checksum.sha512(candidate.file.sha512),
            Checksum.sha1(candidate.file.sha1),
        )
        if (checksums.isEmpty()) {
            throw ContentException(ContentException.Kind.MISSING_HASH, UiText.of(ContentStrings.missingHash, candidate.file.fileName), candidate.file.fileName)
        }
        // A size of zero or less is passed as unknown.
        return DownloadRequest(url, target, checksums, candidate.file.size.takeIf { it > 0 })
    }

    companion object {
        /** The preferred version by release channel, newest first. */
        fun pickPreferred(versions: List<ProjectVersion>): ProjectVersion? =
            ReleaseChannel.preferred(versions.sortedByDescending { it.datePublished }) { channelOf(it.versionType) }

        /** Maps the API's version type to a release channel; anything but "beta"/"alpha" is a release. */
        fun channelOf(versionType: String): ReleaseChannel = when (versionType) {
            "beta" -> ReleaseChannel.BETA
            "alpha" -> ReleaseChannel.ALPHA
            else -> ReleaseChannel.RELEASE
        }

        /**
         * Missing project info gives an empty title, no slug or icon, and type "mod".
         */
        private fun refOf(v: ProjectVersion, project: ProjectInfo?) = ProviderRef(
            projectId = v.projectId,
            versionId = v.id,
            versionNumber = v.versionNumber,
            fileName = v.primaryFile?.filename.orEmpty(),
            title = project?.title.orEmpty(),
            slug = project?.slug,
            iconUrl = project?.iconUrl,
            projectType = project?.projectType ?: "mod",
        )

        fun candidateOf(v: ProjectVersion, project: Project?): Candidate? =
            candidateOf(v, project?.let { ProjectInfo.of(it) })

        private fun candidateOf(v: ProjectVersion, project: ProjectInfo?): Candidate? {
            // A version without a primary file yields no candidate.
            val file = v.primaryFile ?: return null
            return Candidate(
                provider = ContentProvider.MODRINTH,
                projectId = v.projectId,
                versionId = v.id,
                versionNumber = v.versionNumber,
                channel = channelOf(v.versionType),
                file = RemoteFile(
                    url = file.url,
                    fileName = file.filename,
                    size = file.size,
                    sha1 = file.hashes.sha1?.lowercase(),
                    sha512 = file.hashes.sha512?.lowercase(),
                ),
                gameVersions = v.gameVersions,
                loaders = v.loaders,
                required = v.dependencies
                    .filter { it.dependencyType == "required" }
                    .map { DependencyRef(projectId = it.projectId, versionId = it.versionId) },
                incompatible = v.dependencies.filter { it.dependencyType == "incompatible" }.mapNotNull { it.projectId },
                ref = refOf(v, project),
                // The canonical Modrinth URL for this project plus the picked version's id.
                pageUrl = "${ModrinthClient.projectUrl(project?.projectType ?: "mod", project?.slug ?: v.projectId)}/version/${v.id}",
                optional = v.dependencies
                    .filter { it.dependencyType == "optional" && (it.projectId != null || it.versionId != null) }
                    .map { DependencyRef(projectId = it.projectId, versionId = it.versionId) },
            )
        }
    }
}
