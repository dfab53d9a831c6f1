package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class HangarPlugins(
    private val http: HttpClient,
    private val baseUrl: String = BASE_URL,
) : PluginStore {
    override val source: PluginSource = PluginSource.HANGAR

    override suspend fun search(
        query: String,
        platform: PluginPlatform,
        minecraftVersion: String,
        offset: Int,
    ): List<PluginHit> {
        // Platforms without a Hangar name yield no results instead of an unfiltered query.
        val hangarPlatform = platform.hangar ?: return emptyList()
        val params =
            buildList {
                add("limit" to "20")
                add("offset" to offset.toString())
                add("platform" to hangarPlatform)
                // A blank query sends no "q" and ranks by downloads instead, so an empty search
                // still lists popular projects.
                if (query.isNotBlank()) add("q" to query) else add("sort" to "-downloads")
                if (platform.byGameVersion) add("version" to minecraftVersion)
            }
        // Only values are URL-encoded; the keys are fixed literals.
        val url = "$baseUrl/api/v1/projects?" + params.joinToString("&") { (k, v) -> "$k=${v.encodeURLParameter()}" }
        return parseSearch(http.getText(url))
    }

    override suspend fun latest(
        projectId: String,
        platform: PluginPlatform,
        minecraftVersion: String,
    ): PluginRelease? {
        val hangarPlatform = platform.hangar ?: return null
        val base =
            "$baseUrl/api/v1/projects/${projectId.encodeURLPathPart()}/versions?limit=10&platform=$hangarPlatform" +
                (if (platform.byGameVersion) "&platformVersion=${minecraftVersion.encodeURLParameter()}" else "")
        // Prefer the release channel, otherwise take the newest version of any channel.
        parseVersions(http.getText("$base&channel=Release"), projectId, hangarPlatform)
            .firstOrNull()
            ?.let { return it }
        return parseVersions(http.getText(base), projectId, hangarPlatform).firstOrNull()
    }

    companion object {
        const val BASE_URL = "https://hangar.papermc.io"

        val ALLOWED_HOSTS = setOf("cdn.modrinth.com", "hangarcdn.papermc.io", "hangar.papermc.io")

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

        fun parseSearch(json: String): List<PluginHit> {
            // A missing or non-array "result" gives an empty list, but malformed JSON or a
            // non-object top level throws.
            val result = launcherJson.parseToJsonElement(json).jsonObject["result"] as? JsonArray ?: return emptyList()
            return result.filterIsInstance<JsonObject>().mapNotNull { project ->
                val namespace = project.obj("namespace") ?: return@mapNotNull null
                // Projects without a namespace slug are skipped, since the slug is the later
                // project id.
                val slug = namespace.str("slug") ?: return@mapNotNull null
                PluginHit(
                    source = PluginSource.HANGAR,
                    slug = slug,
                    name = project.str("name") ?: slug,
                    description = project.str("description").orEmpty(),
                    author = namespace.str("owner"),
                    downloads =
                        ((project.obj("stats")?.get("downloads")) as? JsonPrimitive)?.longOrNull ?: 0L,
                    iconUrl = project.str("avatarUrl"),
                )
            }
        }

        fun parseVersions(
            json: String,
            slug: String,
            platform: String,
        ): List<PluginRelease> {
            val result = launcherJson.parseToJsonElement(json).jsonObject["result"] as? JsonArray ?: return emptyList()
            return result.filterIsInstance<JsonObject>().mapNotNull { version ->
                val download = version.obj("downloads")?.obj(platform) ?: return@mapNotNull null
                val downloadUrl = download.str("downloadUrl") ?: return@mapNotNull null
                val fileInfo = download.obj("fileInfo") ?: return@mapNotNull null
                val fileName = fileInfo.str("name") ?: return@mapNotNull null
                // A SHA-256 hex digest is 64 characters, so a missing or differently sized hash
                // drops the version and every returned release carries a checksum.
                val sha = fileInfo.str("sha256Hash")?.takeIf { it.length == 64 } ?: return@mapNotNull null
                PluginRelease(
                    source = PluginSource.HANGAR,
                    projectId = slug,
                    versionId = version.str("id") ?: version.str("name") ?: return@mapNotNull null,
                    version = version.str("name") ?: return@mapNotNull null,
                    fileName = fileName,
                    downloadUrl = downloadUrl,
                    hashes = listOfNotNull(Checksum.sha256(sha)),
                    sizeBytes = (fileInfo["sizeBytes"] as? JsonPrimitive)?.longOrNull,
                )
            }
        }

        /**
         * Download URLs count as allowed only when their host is in ALLOWED_HOSTS.
         */
        fun isAllowedDownload(url: String): Boolean =
            UrlRules.isHttpsOnHosts(url) { it in ALLOWED_HOSTS }
    }
}
