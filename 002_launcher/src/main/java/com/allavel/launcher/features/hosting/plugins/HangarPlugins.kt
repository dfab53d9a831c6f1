/*
 * Finds plugins and picks a downloadable release through Hangar's HTTP API, turning JSON replies
 * into PluginHit and PluginRelease values. search and latest build query URLs from the platform's
 * hangar identifier, fetch the text with the shared HttpClient, and pass it to the companion's
 * parsers, which do no I/O and can be fed stored JSON. The parsers skip any entry that lacks a
 * required field instead of failing the whole list. isAllowedDownload is a separate host check for
 * release URLs.
 */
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

/**
 * Recherche + résolution de plugins via l'API Hangar de PaperMC.
 */
class HangarPlugins(
    private val http: HttpClient,
    private val baseUrl: String = BASE_URL,
) : PluginStore {

    override val source = PluginSource.HANGAR

    override suspend fun search(
        query: String,
        platform: PluginPlatform,
        minecraftVersion: String,
        offset: Int,
    ): List<PluginHit> {
        // With no hangar identifier the search returns an empty list and sends no request.
        val hangar = platform.hangar ?: return emptyList()
        val params = buildList {
            add("limit" to "20")
            add("offset" to offset.toString())
            add("platform" to hangar)
            // A blank query sends sort=-downloads in place of q, so browsing without a search term
            // still returns results.
            if (query.isNotBlank()) add("q" to query) else add("sort" to "-downloads")
            if (platform.byGameVersion) add("version" to minecraftVersion)
        }
        // Keys are fixed, and only the values are URL-encoded, so a query containing & or = stays
        // inside its q parameter.
        val url = baseUrl + "/api/v1/projects?" + params.joinToString("&") { (k, v) ->
            "$k=${v.encodeURLParameter()}"
        }
        return parseSearch(http.getText(url))
    }

    override suspend fun latest(
        projectId: String,
        platform: PluginPlatform,
        minecraftVersion: String,
    ): PluginRelease? {
        // As in search, a platform without a hangar identifier gives null and makes no request.
        val hangar = platform.hangar ?: return null
        // projectId is encoded as a path segment because it sits inside the URL path, not in the
        // query string.
        val base = "$baseUrl/api/v1/projects/${projectId.encodeURLPathPart()}/versions" +
            "?limit=10&platform=$hangar" +
            if (platform.byGameVersion) "&platformVersion=${minecraftVersion.encodeURLParameter()}" else ""
        // d'abord le canal Release, sinon n'importe quel canal
        parseVersions(http.getText("${base}&channel=Release"), projectId, hangar).firstOrNull()?.let { return it }
        return parseVersions(http.getText(base), projectId, hangar).firstOrNull()
    }

    companion object {
        const val BASE_URL = "https://hangar.papermc.io"
        val ALLOWED_HOSTS = setOf("cdn.modrinth.com", "hangarcdn.papermc.io", "hangar.papermc.io")

        /**
         * Both helpers return null for a missing key or a value of another JSON type, which lets
         * the parsers skip entries instead of throwing.
         */
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

        fun parseSearch(json: String): List<PluginHit> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            // A missing or non-array result gives an empty list, but malformed JSON or a
            // non-object root still throws.
            val items = root["result"] as? JsonArray ?: return emptyList()
            return items.filterIsInstance<JsonObject>().mapNotNull { p ->
                val ns = p.obj("namespace") ?: return@mapNotNull null
                val slug = ns.str("slug") ?: return@mapNotNull null
                PluginHit(
                    source = PluginSource.HANGAR,
                    projectId = slug,
                    title = p.str("name") ?: slug,
                    description = p.str("description").orEmpty(),
                    author = ns.str("owner"),
                    downloads = (p.obj("stats")?.get("downloads") as? JsonPrimitive)?.longOrNull ?: 0L,
                    iconUrl = p.str("avatarUrl"),
                )
            }
        }

        fun parseVersions(json: String, slug: String, platform: String): List<PluginRelease> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            val items = root["result"] as? JsonArray ?: return emptyList()
            return items.filterIsInstance<JsonObject>().mapNotNull { v ->
                val download = v.obj("downloads")?.obj(platform) ?: return@mapNotNull null
                val url = download.str("downloadUrl") ?: return@mapNotNull null
                val fileInfo = download.obj("fileInfo") ?: return@mapNotNull null
                val fileName = fileInfo.str("name") ?: return@mapNotNull null
                // ignore les versions sans SHA-256 de 64 caractères
                val sha256 = fileInfo.str("sha256Hash")?.takeIf { it.length == 64 } ?: return@mapNotNull null
                val versionName = v.str("name") ?: return@mapNotNull null
                PluginRelease(
                    source = PluginSource.HANGAR,
                    projectId = slug,
                    versionId = v.str("id") ?: versionName,
                    versionName = versionName,
                    fileName = fileName,
                    url = url,
                    checksums = listOfNotNull(Checksum.sha256(sha256)),
                    size = (fileInfo["sizeBytes"] as? JsonPrimitive)?.longOrNull,
                )
            }
        }

        /**
         * ALLOWED_HOSTS membership is the host test given to UrlRules.isHttpsOnHosts.
         */
        fun isAllowedDownload(url: String): Boolean = UrlRules.isHttpsOnHosts(url) { it in ALLOWED_HOSTS }
    }
}
