/*
 * Reads and changes a server's scheduled commands through the shared CloudClient, using one
 * "schedules" path built by ServersApi.path for every call. list turns each returned object into a
 * Schedule; create checks and clamps its input before posting; run and delete name one schedule by
 * its id. The four calls differ only by HTTP method, body and query.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SchedulesApi(private val client: CloudClient) : SchedulesBackend {
    override suspend fun list(id: String): List<Schedule> {
        val res = client.get(ServersApi.path(id, "schedules"))
        val arr = res.array("schedules")
        // Missing fields fall back to empty strings, "hourly" and zero times, while lastRunAt
        // stays null.
        return arr.objects().map { s ->
            Schedule(
                id = s.string("id").orEmpty(),
                name = s.string("name").orEmpty(),
                command = s.string("command").orEmpty(),
                frequency = s.string("frequency") ?: "hourly",
                minute = s.int("minute") ?: 0,
                hour = s.int("hour") ?: 0,
                weekday = s.int("weekday") ?: 0,
                lastRunAt = s.string("last_run_at"),
            )
        }
    }

    override suspend fun create(id: String, name: String, command: String, frequency: String, minute: Int, hour: Int, weekday: Int) {
        // Failing input throws IllegalArgumentException before any request; the 500-character
        // limit counts the command before trimming.
        require(frequency in FREQUENCIES && command.isNotBlank() && command.length <= 500)
        client.send(HttpMethod.Post, ServersApi.path(id, "schedules"), body = buildJsonObject {
            put("name", name.trim().take(80))
            put("command", command.trim())
            put("frequency", frequency)
            // Out-of-range times are clamped rather than rejected, so minute 75 is sent as 59 and
            // hour -1 as 0.
            put("minute", minute.coerceIn(0, 59))
            put("hour", hour.coerceIn(0, 23))
            put("weekday", weekday.coerceIn(0, 6))
        })
    }

    override suspend fun run(id: String, scheduleId: String) {
        // Only the body, with its "action" key, sets this POST apart from the one in create.
        client.send(HttpMethod.Post, ServersApi.path(id, "schedules"), body = buildJsonObject {
            put("action", "run"); put("id", scheduleId)
        })
    }

    override suspend fun delete(id: String, scheduleId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "schedules"), query = listOf("id" to scheduleId))
    }

    companion object {
        /**
         * create accepts only these values.
         */
        val FREQUENCIES = listOf("hourly", "daily", "weekly")
    }
}
