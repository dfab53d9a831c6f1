package com.allavel.launcher.features.discover.languages

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText

/**
 * Cliente del backend. Pregunta los idiomas de hasta 20 packs en una sola llamada.
 */
class PackLanguagesClient(
    private val http: HttpClient,
    private val baseUrl: String,
) : PackLanguagesSource {

    override suspend fun fetch(projectIds: List<String>): PackLanguagesResponse {
        // Needs at least one id and at most 20, the batch size one call handles.
        require(projectIds.size in 1..20) { "1-20 project ids" }
        // Los ids van tal cual en la URL, asi que solo se aceptan ids de Modrinth.
        require(projectIds.all { PackLanguageRules.isProjectId(it) }) { "Not a Modrinth project id" }

        // All ids share one comma-separated query parameter, e.g. projects=a,b,c.
        val url = "$baseUrl/v1/modpacks/languages?projects=${projectIds.joinToString(",")}"
        val response = http.getWithRetry(url)
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString<PackLanguagesResponse>(response.bodyAsText())
    }
}
