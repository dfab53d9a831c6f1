/*
 * Adapts a Modrinth client to the plugin store interface: search turns the platform and game
 * version into facet groups and maps the hits, while latest fetches a project's versions with the
 * same filters, picks one and turns it into a downloadable release.
 */
package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.core.net.Checksum

/** Modrinth plugin store: faceted search and latest-release resolution. */
class ModrinthPlugins(private val api: ModrinthClient) : PluginStore {

    override val source = PluginSource.MODRINTH

    override suspend fun search(
        query: String,
        platform: PluginPlatform,
        minecraftVersion: String,
        offset: Int,
    ): List<PluginHit> {
        // Each inner list is one facet group; Modrinth ANDs the groups and ORs the entries inside
        // a group, so a plugin matches if it lists any of the platform's loaders.
        val facets = buildList {
            add(listOf("project_type:plugin"))
            add(platform.modrinthLoaders.map { "categories:$it" })
            if (platform.byGameVersion) add(listOf("versions:$minecraftVersion"))
        }
        // A blank query has nothing to rank by relevance, so results are ordered by download
        // count.
        val index = if (query.isBlank()) "downloads" else "relevance"
        return api.search(query, facets, index, offset).hits.map {
            PluginHit(
                PluginSource.MODRINTH, it.projectId, it.title, it.description,
                it.author, it.downloads, it.iconUrl,
            )
        }
    }

    override suspend fun latest(
        projectId: String, platform: PluginPlatform, minecraftVersion: String,
    ): PluginRelease? {
        // The game-version filter is an empty list unless the platform is matched by game version,
        // as in the search facets.
        val versions = api.versions(
            projectId,
            platform.modrinthLoaders,
            listOfNotNull(minecraftVersion.takeIf { platform.byGameVersion }),
        )
        return pick(versions)?.let(::release)
    }

    /** Newest first, then the preferred release channel among them. */
    fun pick(versions: List<ProjectVersion>): ProjectVersion? =
        ReleaseChannel.preferred(versions.sortedByDescending { it.datePublished }) { v ->
            when (v.versionType) {
                "release" -> ReleaseChannel.RELEASE
                "beta" -> ReleaseChannel.BETA
                else -> ReleaseChannel.ALPHA
            }
        }

    fun release(v: ProjectVersion): PluginRelease? {
        // The primary jar is preferred, then any jar; a version without a jar yields null.
        val file = v.files.firstOrNull { it.primary && it.filename.endsWith(".jar") }
            ?: v.files.firstOrNull { it.filename.endsWith(".jar") }
            ?: return null
        val checksums = listOfNotNull(
            Checksum.sha512(file.hashes.sha512),
            Checksum.sha1(file.hashes.sha1),
        )
        // A jar with neither hash throws rather than returning null, so callers can tell an
        // unverifiable file from a version with no jar.
        if (checksums.isEmpty()) throw NoInstallableFileException("no hash")
        // A size of zero or less is passed as null.
        return PluginRelease(
            PluginSource.MODRINTH, v.projectId, v.id, v.versionNumber,
            file.filename, file.url, checksums,
            size = file.size.takeIf { it > 0 },
        )
    }
}
