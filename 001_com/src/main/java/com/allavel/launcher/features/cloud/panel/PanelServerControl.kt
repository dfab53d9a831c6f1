package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.CloudManager
import com.allavel.launcher.features.cloud.api.ActivityEntry
import com.allavel.launcher.features.cloud.api.ChatMessage
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.ConsoleCredentials
import com.allavel.launcher.features.cloud.api.LifecycleProgress
import com.allavel.launcher.features.cloud.api.PlayerAction
import com.allavel.launcher.features.cloud.api.PlayerLists
import com.allavel.launcher.features.cloud.api.PowerResult
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.ServerStats
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.api.SftpDetails
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** [ServerControl] over the panel — power, console, command, resources, activity and
 *  reinstall. Cloud-only operations throw [UnsupportedOperationException] here. */
class PanelServerControl(private val panel: PanelApi) : ServerControl {

    /** Scheme + host (+ port) of the panel; console sockets must come from it. */
    val consoleOrigin: String? = CloudManager.originOf(panel.client.baseUrl)

    private fun cloudOnly(): Nothing = throw UnsupportedOperationException("Cloud only")

    override suspend fun get(id: String): ServerSummary? = cloudOnly()

    override suspend fun rename(id: String, name: String, description: String?): ServerSummary? = cloudOnly()

    override suspend fun power(id: String, signal: PowerSignal): PowerResult {
        panel.power(id, signal.wire)
        return PowerResult(status = null, queued = false, message = null)
    }

    override suspend fun hibernate(id: String): String? = cloudOnly()

    override suspend fun wake(id: String): PowerResult = cloudOnly()

    override suspend fun command(id: String, command: String) {
        panel.send(HttpMethod.Post, panel.server(id, "command"), buildJsonObject { put("command", command) })
    }

    override suspend fun consoleCredentials(id: String): ConsoleCredentials {
        val (token, socket) = PanelJson.websocket(panel.getJson(panel.server(id, "websocket")))
            ?: throw CloudApiException(200, "E_BAD_JSON", "No console token")
        return ConsoleCredentials(token = token, socketUrl = socket)
    }

    override suspend fun logs(id: String, size: Int): List<String> = cloudOnly()

    override suspend fun stats(id: String): ServerStats? {
        val r = PanelJson.resources(panel.getJson(panel.server(id, "resources")))
        return ServerStats(
            state = r.state ?: "offline",
            cpuPercent = r.cpuPercent,
            cpuLimitPercent = null,
            memoryUsedMb = r.memoryBytes / (1024.0 * 1024),
            memoryLimitMb = null,
            diskUsedMb = r.diskBytes / (1024.0 * 1024),
            diskLimitMb = null,
            networkRxBytes = r.rxBytes,
            networkTxBytes = r.txBytes,
            uptimeSeconds = r.uptimeMs / 1000,
            timestamp = null,
        )
    }

    override suspend fun players(id: String): PlayerLists? = cloudOnly()

    override suspend fun playerAction(id: String, action: PlayerAction, player: String, reason: String?): String? = cloudOnly()

    override suspend fun chat(id: String): List<ChatMessage> = cloudOnly()

    override suspend fun say(id: String, message: String) = cloudOnly()

    override suspend fun activity(id: String, limit: Int, search: String?): List<ActivityEntry> =
        PanelJson.list(panel.getJson(panel.server(id, "activity"))).take(limit).map { a ->
            ActivityEntry(
                id = a.string("id") ?: "",
                event = a.string("event") ?: "",
                actor = null,
                ip = a.string("ip"),
                createdAt = a.string("timestamp"),
                metadata = a.obj("properties"),
            )
        }.filter { search.isNullOrBlank() || it.event.contains(search.trim(), ignoreCase = true) }

    override suspend fun lifecycle(id: String): LifecycleProgress? = null

    override suspend fun sftp(id: String): SftpDetails = cloudOnly()

    override suspend fun resetSftpPassword(id: String): String = cloudOnly()

    override suspend fun reinstall(id: String): String? {
        panel.send(HttpMethod.Post, panel.server(id, "settings", "reinstall"))
        return null
    }

    override suspend fun delete(id: String): String? = cloudOnly()
}
