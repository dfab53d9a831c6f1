/*
 * Maps the v1/servers endpoints onto typed results. Each method builds a path with the companion's
 * path helper, sends it through the shared CloudClient and reads fields from the returned JSON
 * object, filling in defaults where keys are missing. Write calls build small JSON bodies and trim
 * or truncate user text first. When a reply lacks a required field, methods throw
 * CloudApiException with status 200 and code E_BAD_JSON, because the HTTP call itself succeeded.
 * The class keeps no state of its own beyond the client.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * All server-bound calls. Player actions validate the name client-side first.
 */
class ServersApi(private val client: CloudClient) : ServerControl {

    suspend fun list(): List<ServerSummary> =
        client.get(apiPath("v1", "servers"))
            .array("servers").objects().map(ServerSummary::parse)

    override suspend fun get(id: String): ServerSummary {
        val o = client.get(path(id))
        // A missing "server" key is an error here, unlike rename below, which falls back to the
        // whole reply object.
        val server = o.obj("server") ?: throw CloudApiException(200, "E_BAD_JSON", "No server in answer")
        return ServerSummary.parse(server)
    }

    override suspend fun rename(id: String, name: String, description: String?): ServerSummary {
        val body = buildJsonObject {
            // The name is trimmed and then cut to 60 characters. The description is only cut to
            // 255, and it is left out of the body entirely when null.
            put("name", name.trim().take(60))
            if (description != null) put("description", description.take(255))
        }
        val o = client.obj(CloudClient.Call(HttpMethod.Patch, path(id), json = body))
        return ServerSummary.parse(o.obj("server") ?: o)
    }

    override suspend fun power(id: String, signal: PowerSignal): PowerResult {
        val o = client.post(path(id, "power"), buildJsonObject { put("signal", signal.wire) })
        // queued is true if either the boolean flag is set or status equals "queued" ignoring
        // case, so {"status":"Queued"} alone gives queued = true.
        return PowerResult(
            status = o.string("status"),
            queued = o.bool("queued") == true || o.string("status").equals("queued", true),
            message = o.string("message"),
        )
    }

    override suspend fun hibernate(id: String): String? =
        client.postMessage(path(id, "hibernate"))

    override suspend fun wake(id: String): PowerResult {
        val o = client.post(path(id, "wake"))
        // Unlike power, wake checks only the status string and ignores any "queued" boolean.
        return PowerResult(o.string("status"), o.string("status").equals("queued", true), o.string("message"))
    }

    override suspend fun command(id: String, command: String) {
        // The command text is sent as given, with no trimming or length cap.
        client.send(HttpMethod.Post, path(id, "command"), buildJsonObject { put("command", command) })
    }

    override suspend fun consoleCredentials(id: String): ConsoleCredentials {
        val o = client.get(path(id, "websocket"))
        return ConsoleCredentials(
            token = o.string("token") ?: throw CloudApiException(200, "E_BAD_JSON", "No console token"),
            socketUrl = o.string("socket_url") ?: throw CloudApiException(200, "E_BAD_JSON", "No console URL"),
        )
    }

    override suspend fun logs(id: String, size: Int): List<String> {
        // Size is clamped, so 5 becomes 10 and 1000 becomes 500.
        val o = client.get(path(id, "logs"), listOf("size" to size.coerceIn(10, 500).toString()))
        // A missing "lines" array gives an empty list, and elements for which str() returns null
        // are dropped.
        return o.array("lines")?.mapNotNull { it.str() } ?: emptyList()
    }

    override suspend fun stats(id: String): ServerStats {
        val o = client.get(path(id, "stats"))
        // A missing telemetry object becomes an empty one, so every lookup below falls through to
        // its default.
        val t = o.obj("telemetry") ?: JsonObject(emptyMap())
        return ServerStats(
            state = o.string("state")?.lowercase() ?: "offline",
            cpuPercent = t.double("cpu_percent") ?: 0.0,
            cpuLimitPercent = t.double("cpu_limit_percent"),
            memoryUsedMb = t.double("memory_used_mb") ?: ((t.double("memory_used_bytes") ?: 0.0) / (1024 * 1024)),
            memoryLimitMb = t.double("memory_limit_mb"),
            diskUsedMb = t.double("disk_used_mb") ?: ((t.double("disk_used_bytes") ?: 0.0) / (1024 * 1024)),
            diskLimitMb = t.double("disk_limit_mb"),
            networkRxBytes = t.long("network_rx_bytes") ?: 0,
            networkTxBytes = t.long("network_tx_bytes") ?: 0,
            uptimeSeconds = t.long("uptime_seconds") ?: 0,
            timestamp = o.string("timestamp"),
        )
    }

    // --- Players ---

    override suspend fun players(id: String): PlayerLists {
        val o = client.get(path(id, "players"))
        // Each list accepts either objects carrying a name (uuid optional) or bare strings.
        // Objects without a name are skipped, and a key that is missing or not an array yields an
        // empty list.
        fun list(key: String): List<PlayerEntry> = (o[key] as? JsonArray).orEmpty().mapNotNull { el ->
            when (el) {
                is JsonObject -> el.string("name")?.let { PlayerEntry(it, el.string("uuid")) }
                else -> el.str()?.let { PlayerEntry(it, null) }
            }
        }
        return PlayerLists(list("online"), list("ops"), list("whitelist"), list("banned"))
    }

    override suspend fun playerAction(id: String, action: PlayerAction, player: String, reason: String?): String? {
        // Throws IllegalArgumentException before any request is made. "Steve_1" passes, while
        // "a-b" or a 17-character name fails.
        require(PLAYER_NAME.matches(player)) { "Bad player name" }
        val body = buildJsonObject {
            put("action", action.wire)
            put("player", player)
            // A null or blank reason is omitted; any other reason is cut to 200 characters.
            if (!reason.isNullOrBlank()) put("reason", reason.take(200))
        }
        return client.postMessage(path(id, "players"), body)
    }

    // --- Chat ---

    override suspend fun chat(id: String): List<ChatMessage> =
        client.get(path(id, "chat"))
            .array("messages").objects().map { ChatMessage(it.string("time"), it.string("message") ?: "") }

    override suspend fun say(id: String, message: String) {
        // Chat text is cut to 256 characters but not trimmed.
        client.send(HttpMethod.Post, path(id, "chat"), buildJsonObject { put("message", message.take(256)) })
    }

    // --- Activity ---

    override suspend fun activity(id: String, limit: Int, search: String?): List<ActivityEntry> {
        val query = buildList {
            // Limit is clamped, so 0 becomes 1 and 900 becomes 500.
            add("limit" to limit.coerceIn(1, 500).toString())
            // Search is sent only when non-blank, trimmed and then cut to 80 characters.
            if (!search.isNullOrBlank()) add("search" to search.trim().take(80))
        }
        return client.get(path(id, "activity"), query)
            .array("activities").objects().map { a ->
                ActivityEntry(
                    id = a.string("id") ?: "",
                    event = a.string("event") ?: a.string("action") ?: "",
                    actor = a.string("user_id"),
                    ip = a.string("ip") ?: a.string("ip_address"),
                    createdAt = a.string("created_at"),
                    metadata = a.obj("metadata") ?: a.obj("details"),
                )
            }
    }

    // --- Lifecycle ---

    override suspend fun lifecycle(id: String): LifecycleProgress? {
        val o = client.get(path(id, "lifecycle-status"))
        // With no "progress" object the method returns null rather than an idle record.
        val p = o.obj("progress") ?: return null
        return LifecycleProgress(
            action = p.string("action") ?: "idle",
            stepName = p.string("step_name") ?: "idle",
            step = p.int("step"),
            totalSteps = p.int("total_steps"),
            percentage = p.int("percentage"),
            detail = p.string("detail"),
            queuePosition = p.int("queue_position"),
            etaSeconds = p.int("eta_seconds"),
            error = p.string("error"),
        )
    }

    // --- SFTP ---

    override suspend fun sftp(id: String): SftpDetails {
        val o = client.get(path(id, "sftp"))
        return SftpDetails(
            host = o.string("host") ?: "",
            port = o.int("port") ?: 2022,
            username = o.string("username") ?: "",
            password = o.string("password"),
        )
    }

    /** Resets the SFTP password and returns the new one. */
    override suspend fun resetSftpPassword(id: String): String {
        val o = client.post(path(id, "sftp"))
        // Unlike sftp, a missing password here is an error, since returning it is the whole point
        // of the call.
        return o.string("password") ?: throw CloudApiException(200, "E_BAD_JSON", "No password in answer")
    }

    // --- Maintenance ---

    override suspend fun reinstall(id: String): String? =
        client.postMessage(path(id, "reinstall"))

    override suspend fun delete(id: String): String? =
        client.obj(CloudClient.Call(HttpMethod.Delete, path(id))).string("message")

    companion object {
        // Passes v1, servers, the id and then any extra segments to apiPath, so path(id, "power")
        // addresses the power endpoint of that server.
        fun path(id: String, vararg rest: String) =
            apiPath("v1", "servers", id, *rest)

        // Minecraft names: 1–16 letters, digits or underscores.
        val PLAYER_NAME = Regex("^[A-Za-z0-9_]{1,16}$")
    }
}
