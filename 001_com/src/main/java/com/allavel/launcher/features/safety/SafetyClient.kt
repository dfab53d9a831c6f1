package com.allavel.launcher.features.safety

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.auth.allavel.AllavelHttp.json
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.friends.FriendsClient
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Client for the launcher's account-safety surface — user reports + blocks,
 * the connected-device list, and the privacy center.
 *
 * Every call takes the caller's access token explicitly. The response bodies
 * are returned as typed values.
 */
class SafetyClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {
    // ---- User reports + blocks (`POST /v1/friends/reports`) ----

    /**
     * File a report, optionally blocking the reported user as well. A blank
     * [note] is left out of the request. [messageId] identifies a DM message;
     * null for a report that is not about a message.
     */
    suspend fun reportUser(
        token: String,
        userId: String,
        reason: String,
        context: String,
        note: String?,
        messageId: String?,
        block: Boolean,
    ): UserReportResult {
        val response = http.post("$baseUrl/v1/friends/reports") {
            json(token, buildJsonObject {
                put("user_id", FriendsClient.id(userId))
                put("reason", reason)
                put("context", context)
                // Whitespace-only notes count as blank and are left out; any other note is sent
                // trimmed, so "  spam " goes out as "spam".
                note?.trim()?.takeIf(String::isNotEmpty)?.let { put("note", it) }
                // For a report that is not about a message, message_id is left out of the request
                // entirely.
                messageId?.let { put("message_id", FriendsClient.messageId(it)) }
                // The block field appears only when true; a report that does not block leaves the
                // field out instead of sending false.
                if (block) put("block", true)
            })
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(UserReportResult.serializer(), response.bodyAsText())
    }

    // ---- Devices (`GET /v1/devices`, sign-out routes) ----

    suspend fun devices(token: String): LauncherDeviceList {
        val response = http.get("$baseUrl/v1/devices") { bearerAuth(token) }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(LauncherDeviceList.serializer(), response.bodyAsText())
    }

    /** Signs out one device. */
    suspend fun signOutDevice(token: String, id: String) {
        val response = http.delete("$baseUrl/v1/devices/${FriendsClient.inviteId(id)}") {
            bearerAuth(token)
        }
        AllavelHttp.ok(response)
    }

    /** Signs out every other device; returns the device list the server sends back. */
    suspend fun signOutOthers(token: String): LauncherDeviceList {
        // This request has no body; only the bearer token is sent.
        val response = http.post("$baseUrl/v1/devices/sign-out-others") { bearerAuth(token) }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(LauncherDeviceList.serializer(), response.bodyAsText())
    }

    // ---- Privacy (`/v1/privacy...`) ----

    suspend fun privacy(token: String): PrivacySummary {
        val response = http.get("$baseUrl/v1/privacy") { bearerAuth(token) }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(PrivacySummary.serializer(), response.bodyAsText())
    }

    /** The hosted export body, returned verbatim as text. */
    suspend fun export(token: String): String {
        val response = http.get("$baseUrl/v1/privacy/export") { bearerAuth(token) }
        AllavelHttp.ok(response)
        return response.bodyAsText()
    }

    /** Requests erasure of the given data categories. */
    suspend fun erase(token: String, categories: Collection<PrivacyCategory>) {
        val response = http.post("$baseUrl/v1/privacy/erase") {
            json(token, buildJsonObject {
                // Each category is sent as its wire value, in the collection's iteration order.
                // Duplicates are not removed, and an empty collection still sends an empty array.
                putJsonArray("categories") { categories.forEach { add(it.wire) } }
            })
        }
        AllavelHttp.ok(response)
    }
}
