/*
 * Wraps the friend waypoint, party and play-session endpoints under baseUrl as suspend functions,
 * each sending one request that carries the caller's token. Eleven calls decode the response text
 * with launcherJson into a model type, and the four delete or leave calls return nothing. Ids of
 * waypoints, parties and sessions in paths go through the private uuid extension, while user ids
 * go through FriendsClient.id. The class keeps no state beyond the client and base URL, so its
 * calls need no particular order.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.auth.allavel.AllavelHttp.json
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for friend waypoints, parties and play sessions. Each call passes the response to
 * AllavelHttp.ok before any body is read or decoded.
 */
class SocialClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Reads the whole body as text and decodes it with launcherJson, as the other decoding calls
     * here do, rather than letting the HttpClient deserialize it.
     */
    suspend fun waypoints(token: String): FriendWaypoints =
        launcherJson.decodeFromString(
            FriendWaypoints.serializer(),
            http.get("$baseUrl/v1/friends/waypoints") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    /**
     * A copy of body is encoded with `to` replaced by FriendsClient.id(body.to) and its other
     * fields unchanged. The response decodes as a FriendWaypointResult, and only its waypoint is
     * returned.
     */
    suspend fun shareWaypoint(token: String, body: WaypointBody): FriendWaypoint =
        launcherJson.decodeFromString(
            FriendWaypointResult.serializer(),
            http.post("$baseUrl/v1/friends/waypoints") {
                json(token, launcherJson.encodeToString(
                    WaypointBody.serializer(),
                    body.copy(to = FriendsClient.id(body.to)),
                ))
            }.also { AllavelHttp.ok(it) }.bodyAsText(),
        ).waypoint

    /**
     * Nothing is decoded, so any response body is ignored, and only the check by AllavelHttp.ok
     * applies. removePartyInvite, leaveParty and cancelSession follow the same shape.
     */
    suspend fun deleteWaypoint(token: String, id: String) {
        AllavelHttp.ok(http.delete("$baseUrl/v1/friends/waypoints/${id.uuid()}") { bearerAuth(token) })
    }

    /**
     * Reads the caller's current party from a fixed path, so no party id is needed, unlike the
     * calls below that take partyId.
     */
    suspend fun party(token: String): PartyState =
        launcherJson.decodeFromString(PartyState.serializer(), http.get("$baseUrl/v1/parties/current") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText())

    /**
     * The POST carries no body, so the token is set with bearerAuth directly.
     */
    suspend fun createParty(token: String): PartyState =
        launcherJson.decodeFromString(PartyState.serializer(), http.post("$baseUrl/v1/parties") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText())

    suspend fun inviteToParty(token: String, partyId: String, to: String): PartyState =
        launcherJson.decodeFromString(
            PartyState.serializer(),
            http.post("$baseUrl/v1/parties/${partyId.uuid()}/invites") {
                // Calls with a body hand the token to AllavelHttp.json rather than calling
                // bearerAuth here.
                json(token, buildJsonObject { put("to", FriendsClient.id(to)) }.toString())
            }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    suspend fun removePartyInvite(token: String, partyId: String, userId: String) {
        AllavelHttp.ok(http.delete("$baseUrl/v1/parties/${partyId.uuid()}/invites/${FriendsClient.id(userId)}") { bearerAuth(token) })
    }

    suspend fun joinParty(token: String, partyId: String): PartyState =
        launcherJson.decodeFromString(PartyState.serializer(), http.post("$baseUrl/v1/parties/${partyId.uuid()}/join") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText())

    suspend fun leaveParty(token: String, partyId: String) {
        AllavelHttp.ok(http.post("$baseUrl/v1/parties/${partyId.uuid()}/leave") { bearerAuth(token) })
    }

    /**
     * Although this is a DELETE, it decodes and returns the resulting PartyState, unlike
     * removePartyInvite, which returns nothing.
     */
    suspend fun removeMember(token: String, partyId: String, userId: String): PartyState =
        launcherJson.decodeFromString(
            PartyState.serializer(),
            http.delete("$baseUrl/v1/parties/${partyId.uuid()}/members/${FriendsClient.id(userId)}") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    /**
     * body is encoded as given, without rewriting any id inside it.
     */
    suspend fun launchParty(token: String, partyId: String, body: PartyLaunchBody): PartyState =
        launcherJson.decodeFromString(
            PartyState.serializer(),
            http.post("$baseUrl/v1/parties/${partyId.uuid()}/launch") {
                json(token, launcherJson.encodeToString(PartyLaunchBody.serializer(), body))
            }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    suspend fun sessions(token: String): PlaySessions =
        launcherJson.decodeFromString(PlaySessions.serializer(), http.get("$baseUrl/v1/friends/sessions") { bearerAuth(token) }.also { AllavelHttp.ok(it) }.bodyAsText())

    suspend fun createSession(token: String, body: PlaySessionBody): PlaySession =
        launcherJson.decodeFromString(
            PlaySession.serializer(),
            http.post("$baseUrl/v1/friends/sessions") {
                json(token, launcherJson.encodeToString(PlaySessionBody.serializer(), body))
            }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    /**
     * The answer string goes into an "rsvp" field unchanged, with no check on its value, and the
     * request is sent as a PUT.
     */
    suspend fun rsvp(token: String, sessionId: String, answer: String): PlaySession =
        launcherJson.decodeFromString(
            PlaySession.serializer(),
            http.put("$baseUrl/v1/friends/sessions/${sessionId.uuid()}/rsvp") {
                json(token, buildJsonObject { put("rsvp", answer) }.toString())
            }.also { AllavelHttp.ok(it) }.bodyAsText(),
        )

    suspend fun cancelSession(token: String, sessionId: String) {
        AllavelHttp.ok(http.delete("$baseUrl/v1/friends/sessions/${sessionId.uuid()}") { bearerAuth(token) })
    }

    /**
     * Only path ids for waypoints, parties and sessions use FriendsClient.inviteId. User ids in
     * paths, and the "to" fields, use FriendsClient.id instead.
     */
    private fun String.uuid(): String = FriendsClient.inviteId(this)
}
