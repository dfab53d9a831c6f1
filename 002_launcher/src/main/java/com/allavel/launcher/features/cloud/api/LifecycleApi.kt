package com.allavel.launcher.features.cloud.api

import com.allavel.launcher.features.cloud.console.ConsoleSession
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LifecycleApi(private val client: CloudClient) {

    // GET servers/{id}/migrate → flat node list tagged by region + this server's region.
    suspend fun migrationOptions(id: String): MigrationOptions {
        val o = client.get(ServersApi.path(id, "migrate"))
        // Regions are flattened. Each node takes its region from its own field, not from the
        // enclosing entry. Missing strings become empty and missing flags become false.
        val nodes = o.array("regions").objects().flatMap { r ->
            r.array("nodes").objects().map { n ->
                MigrationNode(
                    uuid = n.string("id") ?: "",
                    name = n.string("name") ?: "",
                    region = n.string("region") ?: "",
                    pingMs = n.int("pingMs"),
                    eligible = n.bool("eligible") == true,
                    isCurrentNode = n.bool("isCurrentNode") == true,
                    ineligibilityReason = n.string("ineligibilityReason"),
                )
            }
        }
        // Null when the reply has no server object or no currentRegion.
        return MigrationOptions(o.obj("server")?.string("currentRegion"), nodes)
    }

    // POST servers/{id}/migrate → final message text; waits up to 300s for the reply.
    suspend fun migrate(id: String, nodeUuid: String): String =
        client.postMessage(
            ServersApi.path(id, "migrate"),
            buildJsonObject { put("target_node_uuid", nodeUuid) },
            timeoutMs = 300_000L,
        )

    // GET servers/{id}/pending-changes → staged file edits + queued addons.
    suspend fun pendingChanges(id: String): PendingChanges {
        val o = client.get(ServersApi.path(id, "pending-changes"))
        // No pending object means nothing is staged, so both lists come back empty.
        val p = o.obj("pending") ?: return PendingChanges(emptyList(), emptyList())
        val addons = p.array("addons").objects().map {
            // The label prefers project_name, then filename, then an empty string.
            it.string("project_name") ?: it.string("filename") ?: ""
        }
        val files = p.array("files").objects().map { it.string("file") ?: "" }
        return PendingChanges(addons, files)
    }

    // GET servers/{id}/install-log as plain text, not the JSON envelope. The body is split
    // into lines, each passed through ConsoleSession.clean, with trailing empty lines dropped.
    suspend fun installLog(numericId: Long, lines: Int = 400): List<String> {
        val path = apiPath("servers", numericId.toString(), "install-log")
        val resp = client.call(
            CloudClient.Call(
                method = HttpMethod.Get,
                path = path,
                query = listOf("lines" to lines.coerceIn(1, 2000).toString()),
                accept = "text/plain",
                maxBytes = 2_097_152,
            )
        )
        return resp.body.lines()
            .map { ConsoleSession.clean(it) }
            .dropLastWhile { it.isEmpty() } // split's trailing "" is the file's final newline
    }
}
