/*
 * Talks to the trending endpoints under baseUrl. list fetches entries of one type through
 * getWithRetry and decodes the response as a TrendingList, while report posts a batch of installs
 * as JSON and passes the response to AllavelHttp.ok.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.getWithRetry
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TrendingClient(private val http: HttpClient, private val baseUrl: String) {
    suspend fun list(type: String, limit: Int = 20): TrendingList =
        AllavelHttp.decode<TrendingList>(http.getWithRetry("$baseUrl/v1/trending?type=$type&limit=$limit"))

    suspend fun report(installId: String, week: String, items: List<TrendingInstall>) {
        AllavelHttp.ok(http.post("$baseUrl/v1/trending/installs") {
            contentType(ContentType.Application.Json)
            // The body is built as a JsonObject and sent as its string form, under the JSON
            // content type set just above.
            setBody(buildJsonObject {
                put("items", buildJsonArray {
                    items.forEach { install ->
                        add(buildJsonObject {
                            // Each item's provider is sent as its name in lowercase, so a name of
                            // CurseForge goes out as curseforge.
                            put("provider", install.provider.name.lowercase())
                            put("project_id", install.projectId)
                            put("type", install.type)
                            // installId and week reach the request only through this per-item
                            // ticket, which TrendingRules derives from them together with the
                            // install.
                            put("ticket", TrendingRules.ticket(installId, week, install))
                        })
                    }
                })
            }.toString())
        })
    }
}
