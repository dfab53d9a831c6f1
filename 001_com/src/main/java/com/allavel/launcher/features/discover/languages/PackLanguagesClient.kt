package com.allavel.launcher.features.discover.languages

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText

/**
 * Client for `GET /v1/modpacks/languages` (up to 20 Modrinth project ids).
 *
 * Requests go through [getWithRetry] and the response is checked with
 * [AllavelHttp.ok] before it is decoded. The ids are validated before the
 * request is built.
 */
class PackLanguagesClient(
    private val http: HttpClient,
    private val baseUrl: String,
) : PackLanguagesSource {

    override suspend fun fetch(projectIds: List<String>): PackLanguagesResponse {
        // An empty list or more than 20 ids throws IllegalArgumentException before any request is
        // sent.
        require(projectIds.size in 1..20) { "1-20 project ids" }
        // Checked before joining, because each id goes unencoded into the comma-separated query
        // string.
        require(projectIds.all { PackLanguageRules.isProjectId(it) }) { "Not a Modrinth project id" }
        val response = http.getWithRetry("$baseUrl/v1/modpacks/languages?projects=${projectIds.joinToString(",")}")
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(PackLanguagesResponse.serializer(), response.bodyAsText())
    }
}
