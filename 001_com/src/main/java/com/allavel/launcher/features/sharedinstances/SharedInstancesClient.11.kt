package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

/**
 * HTTP client for shared launcher instances.
 */
class SharedInstancesClient(
    private val http: HttpClient,
    private val blobs: String,
    private val mgmt: String,
    private val relay: String,
) {
    /** `DELETE {blobs}/{code}` — removes the shared blob. */
    suspend fun deleteShare(code: String) {
        httpDelete(http, url("$blobs/${requireShareCode(code)}"))
    }

    /** `DELETE /{code}/members/me` — leaves the shared instance. */
    suspend fun leave(token: String, code: String) {
        AllavelHttp.ok(http.delete(url("/${requireShareCode(code)}/members/me")) { bearerAuth(token) })
    }

    /** `GET /{code}/members` — lists the members of the shared instance. */
    suspend fun members(token: String, code: String): SharedMembers {
        val response = http.get(url("/${requireShareCode(code)}/members")) { bearerAuth(token) }
        // The body is only parsed after AllavelHttp.ok returns.
        AllavelHttp.ok(response)
        // JSON that does not fit SharedMembers makes decodeFromString throw.
        return launcherJson.decodeFromString(SharedMembers.serializer(), response.bodyAsText())
    }

    /** `POST relay/{code}/room` — enrolls [block] in the room. */
    suspend fun enroll(token: String, code: String, block: String) {
        postJson(http, url("$relay/${requireShareCode(code)}/room"), token, RoomEnrollRequest(block), RoomEnrollRequest.serializer())
    }

    /** `GET relay/{code}/room` — reads the room. */
    suspend fun room(token: String, code: String): ProcessingRoom =
        launcherJson.decodeFromString(ProcessingRoom.serializer(), didGet(http, url("$relay/${requireShareCode(code)}/room"), token).bodyAsText())

    /** `PUT relay/{code}/members/{userId}` — grants membership to [userId]. */
    suspend fun grantGuest(token: String, code: String, userId: String) {
        // The user id becomes a path segment, so it is matched first; a mismatch throws before any
        // request is sent.
        if (!AllavelHttp.USER_ID.matches(userId)) throw IllegalArgumentException("Not an Allavel user id: $userId")
        // The PUT carries no body; the target member is named only by the path.
        httpDoNoBody(http, url("$relay/${requireShareCode(code)}/members/$userId"), token, HttpMethod.Put)
    }

    /** `DELETE /{code}/members/{userId}` — removes [userId] from the shared instance. */
    suspend fun removeMember(token: String, code: String, userId: String) {
        // Same check as grantGuest: a bad id throws before the DELETE is sent.
        if (!AllavelHttp.USER_ID.matches(userId)) throw IllegalArgumentException("Not an Allavel user id: $userId")
        AllavelHttp.ok(http.delete(url("/${requireShareCode(code)}/members/$userId")) { bearerAuth(token) })
    }

    /** Resolves [path] to a full request URL. */
    private fun url(path: String): String = resolveUrl(path)

    // Validates the share code before it is put into a request path.
    private fun requireShareCode(code: String): String {
        // Throws IllegalArgumentException before any URL is built, so a code that fails SHARE_CODE
        // never reaches a request path. Unlike the user-id checks, the message leaves the value
        // out.
        require(AllavelHttp.SHARE_CODE.matches(code)) {
            "invalid shared-instance share code"
        }
        return code
    }
}
