/*
 * Wraps the ratings HTTP endpoints. Each method builds a URL from baseUrl and the target's path,
 * sends the request, passes the response to AllavelHttp.ok, and only then decodes the body with
 * launcherJson into a typed result. Reads (summary, tips, mine) go through getWithRetry, while
 * writes (save, delete, report) use plain post and delete. summary and tips send no token, and the
 * other methods take one. The class keeps no state beyond the client and base URL.
 */
package com.allavel.launcher.features.ratings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the ratings endpoints.
 *
 * Protected calls carry the caller's token as `Authorization: Bearer`, sent via Ktor's
 * `bearerAuth`. The vote write *body* is constructed via [RatingsRules.body].
 */
class RatingsClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {

    suspend fun summary(target: RatingTarget): RatingSummary {
        val response = http.getWithRetry("$baseUrl/v1/ratings/${target.path}")
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString<RatingSummary>(response.bodyAsText())
    }

    /**
     * Paging works by offset and limit, both sent as query parameters. With the defaults the first
     * five tips are requested, and offset 5 with limit 5 requests the next five.
     */
    suspend fun tips(target: RatingTarget, offset: Int = 0, limit: Int = 5): RatingTipsPage {
        val response = http.getWithRetry(
            "$baseUrl/v1/ratings/${target.path}/tips?offset=$offset&limit=$limit",
        )
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString<RatingTipsPage>(response.bodyAsText())
    }

    suspend fun mine(token: String, target: RatingTarget): MyRating? {
        val response = http.getWithRetry("$baseUrl/v1/ratings/${target.path}/mine") {
            bearerAuth(token)
        }
        AllavelHttp.ok(response)
        // The response is decoded as a wrapper, and only its rating field is returned, so a null
        // rating in the response reaches the caller as null.
        val parsed = launcherJson.decodeFromString<MineResponse>(response.bodyAsText())
        return parsed.rating
    }

    suspend fun save(token: String, target: RatingTarget, input: RatingInput): RatingSaved {
        // The body is always built by RatingsRules.body, never by hand.
        val body = RatingsRules.body(target, input)
        val response = http.post("$baseUrl/v1/ratings/${target.path}") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString<RatingSaved>(response.bodyAsText())
    }

    suspend fun delete(token: String, target: RatingTarget) {
        val response = http.delete("$baseUrl/v1/ratings/${target.path}") {
            bearerAuth(token)
        }
        AllavelHttp.ok(response)
    }

    /**
     * Both require checks run before any request, so a bad id or reason throws
     * IllegalArgumentException without a network call; the id is checked because it goes straight
     * into the URL path.
     */
    suspend fun report(token: String, tipId: String, reason: String) {
        // Client-side check of the tip id and against the known report reasons.
        require(RatingsRules.TIP_ID.matches(tipId)) { "Not a tip id" }
        require(reason in RatingsRules.REPORT_REASONS) { "Unknown reason" }
        val response = http.post("$baseUrl/v1/ratings/tips/$tipId/report") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            // buildJsonObject and put encode the reason as a JSON string, giving a body with a
            // single reason key.
            setBody(buildJsonObject { put("reason", reason) }.toString())
        }
        AllavelHttp.ok(response)
    }
}

/** The ratings client of these services, on the Allavel API, built on first use. */
val AppServices.ratings: RatingsClient
    get() = feature(RatingsClient::class) { RatingsClient(http, endpoints.allavelApi) }
