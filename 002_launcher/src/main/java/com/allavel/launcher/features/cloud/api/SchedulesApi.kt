package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SchedulesApi(private val client: CloudClient) : SchedulesBackend {

    override suspend fun list(id: String): List<Schedule> {
        val o = client.get(ServersApi.path(id, "schedules"))
        // Missing fields fall back to empty strings, zero times and "hourly"; last_run_at stays
        // null when absent.
        return o.array("schedules").objects().map { s ->
            Schedule(s.string("id") ?: "", s.string("name") ?: "",
                s.string("command") ?: "", s.string("frequency") ?: "hourly",
                s.int("minute") ?: 0, s.int("hour") ?: 0,
                s.int("weekday") ?: 0, s.string("last_run_at"))
        }
    }

    override suspend fun create(
        id: String, name: String, command: String,
        frequency: String, minute: Int, hour: Int, weekday: Int,
    ) {
        // Throws IllegalArgumentException before any request for an unknown frequency or a blank
        // or over-500-character command; length is checked before trimming.
        require(frequency in FREQUENCIES && command.isNotBlank() && command.length <= 500)
        val body = buildJsonObject {
            put("name", name.trim().take(80))
            put("command", command.trim())
            put("frequency", frequency)
            // Out-of-range times are clamped, not rejected: minute 75 is sent as 59, hour -1 as 0.
            put("minute", minute.coerceIn(0, 59))
            put("hour", hour.coerceIn(0, 23))
            put("weekday", weekday.coerceIn(0, 6))
        }
        client.send(HttpMethod.Post, ServersApi.path(id, "schedules"), body)
    }

    override suspend fun run(id: String, scheduleId: String) {
        // Shares the create path and method; the "action" field is what distinguishes a run from a
        // create.
        client.send(HttpMethod.Post, ServersApi.path(id, "schedules"),
            buildJsonObject { put("action", "run"); put("id", scheduleId) })
    }

    override suspend fun delete(id: String, scheduleId: String) {
        // The schedule id goes in the query string, not a body.
        client.send(HttpMethod.Delete, ServersApi.path(id, "schedules"),
            query = listOf("id" to scheduleId))
    }

    companion object {
        /** Frequencies accepted by [create]. */
        val FREQUENCIES = listOf("hourly", "daily", "weekly")
    }
}
