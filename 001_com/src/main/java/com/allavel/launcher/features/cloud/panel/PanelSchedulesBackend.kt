/*
 * Maps the panel's server schedules to and from [Schedule]. list fetches schedules with their
 * tasks and derives each frequency from which cron segments are concrete numbers. create sends two
 * requests in order: it posts the cron schedule, then posts a command task to the schedule id the
 * panel returns. run and delete address a single schedule whose id is checked by
 * PanelJson.requireIdentifier first.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.Schedule
import com.allavel.launcher.features.cloud.api.SchedulesBackend
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The panel's scheduler is cron-based, so this turns the frequency, minute, hour
 * and weekday of a [Schedule] into the panel's cron fields and reads them back.
 * Each created schedule gets a single `command` task.
 */
internal class PanelSchedulesBackend(private val panel: PanelApi) : SchedulesBackend {

    override suspend fun list(id: String): List<Schedule> {
        val url = panel.server(id, "schedules")
        // Including tasks fills relationships.tasks; without it every listed command would come
        // back empty.
        val root = panel.getJson(url, listOf("include" to "tasks"))
        return PanelJson.list(root, "schedules").mapNotNull { attrs ->
            val scheduleId = attrs.string("id") ?: return@mapNotNull null
            val cron = attrs.obj("cron")
            // A wildcard such as "*" fails toIntOrNull and gives null. For example, hour "3" with
            // day_of_week "*" reads as daily at 03:mm.
            val hourSeg = cron?.string("hour")?.toIntOrNull()
            val dowSeg = cron?.string("day_of_week")?.toIntOrNull()
            val tasks = PanelJson.list(attrs.obj("relationships")?.obj("tasks"), "data")
            // Only the first command task counts; with none, command is the empty string.
            val command = tasks.firstOrNull { it.string("action") == "command" }
                ?.string("payload").orEmpty()
            Schedule(
                id = scheduleId,
                name = attrs.string("name").orEmpty(),
                command = command,
                // A concrete weekday means weekly, a concrete hour daily, otherwise hourly
                frequency = when {
                    dowSeg != null -> "weekly"
                    hourSeg != null -> "daily"
                    else -> "hourly"
                },
                minute = cron?.string("minute")?.toIntOrNull() ?: 0,
                hour = hourSeg ?: 0,
                weekday = dowSeg ?: 0,
                lastRunAt = attrs.string("last_run_at"),
            )
        }
    }

    override suspend fun create(id: String, name: String, command: String,
        frequency: String, minute: Int, hour: Int, weekday: Int
    ) {
        // Throws IllegalArgumentException for an unknown frequency, or for a blank command or one
        // over 500 characters.
        require(listOf("hourly", "daily", "weekly").contains(frequency) && command.isNotBlank() && command.length <= 500)
        val url = panel.server(id, "schedules")
        val created = PanelJson.unwrap(
            panel.send(HttpMethod.Post, url, buildJsonObject {
                put("name", name.trim().take(80))
                put("is_active", true)
                // Out-of-range values are clamped rather than rejected: minute 75 becomes "59",
                // and hour 30 becomes "23".
                put("minute", minute.coerceIn(0, 59).toString())
                // Wildcards follow the frequency, so list reads the schedule back with the
                // frequency it was created with.
                put("hour", if (frequency == "hourly") "*" else hour.coerceIn(0, 23).toString())
                put("day_of_week", if (frequency == "weekly") weekday.coerceIn(0, 6).toString() else "*")
                put("day_of_month", "*")
                put("month", "*")
            })
        )?.string("id") ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no schedule")
        val taskUrl = panel.server(id, "schedules", PanelJson.requireIdentifier(created), "tasks")
        // The schedule already exists before this request is sent; if this request fails, list
        // shows it with an empty command.
        panel.send(HttpMethod.Post, taskUrl, buildJsonObject {
            put("action", "command")
            put("payload", command.trim())
            put("time_offset", 0)
            put("continue_on_failure", false)
        })
    }

    override suspend fun run(id: String, scheduleId: String) {
        panel.send(HttpMethod.Post, panel.server(id, "schedules", PanelJson.requireIdentifier(scheduleId), "execute"))
    }

    override suspend fun delete(id: String, scheduleId: String) {
        panel.send(HttpMethod.Delete, panel.server(id, "schedules", PanelJson.requireIdentifier(scheduleId)))
    }
}
