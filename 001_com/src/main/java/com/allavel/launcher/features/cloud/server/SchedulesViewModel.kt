/*
 * Manages one server's schedules through SchedulesBackend. schedules is a Loader whose block lists
 * them for serverId. create, run and delete each wrap one backend call in action, then call
 * schedules.load() before returning that call's ActionResult.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudCommunityStrings
import com.allavel.launcher.features.cloud.api.Schedule
import com.allavel.launcher.features.cloud.api.SchedulesBackend
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope

class SchedulesViewModel(
    private val api: SchedulesBackend,
    private val serverId: String,
    scope: CoroutineScope,
) {
    val schedules = Loader(scope) { api.list(serverId) }

    suspend fun create(
        name: String, command: String, frequency: String,
        minute: Int, hour: Int, weekday: Int,
    ): ActionResult {
        // A blank command is refused before any backend call, returning an error with the
        // scheduleCommand text and leaving the list unreloaded.
        if (command.isBlank()) return ActionResult.Error(
            UserFacingException(
                UiText.of(CloudCommunityStrings.scheduleCommand))
        )
        // Trims spaces and drops one leading slash, so "  /say hi " becomes "say hi".
        val cmd = command.trim().removePrefix("/")
        // A blank name falls back to the command itself.
        val r = action {
            api.create(serverId, name.ifBlank { cmd }, cmd, frequency, minute, hour, weekday)
        }
        // The reload runs once action returns, whatever its result.
        schedules.load()
        return r
    }

    suspend fun run(s: Schedule): ActionResult {
        val r = action { api.run(serverId, s.id) }
        schedules.load()
        return r
    }

    suspend fun delete(s: Schedule): ActionResult {
        val r = action { api.delete(serverId, s.id) }
        schedules.load()
        return r
    }
}
