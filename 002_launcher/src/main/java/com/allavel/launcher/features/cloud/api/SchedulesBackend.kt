/*
 * Declares suspend operations for a server's scheduled commands, each keyed by server id, with run
 * and delete also needing a schedule id.
 */
package com.allavel.launcher.features.cloud.api

/** Scheduled commands: `/servers/{id}/schedules`. */
interface SchedulesBackend {
    suspend fun list(id: String): List<Schedule>
    suspend fun create(
        id: String, name: String, command: String, frequency: String,
        minute: Int, hour: Int, weekday: Int,
    )
    suspend fun run(id: String, scheduleId: String)
    suspend fun delete(id: String, scheduleId: String)
}
