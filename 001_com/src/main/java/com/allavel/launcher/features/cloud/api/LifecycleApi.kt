/*
 * Wraps per-server lifecycle endpoints on a CloudClient and turns their JSON or plain-text replies
 * into MigrationOptions, PendingChanges or log lines. Migration takes two calls on the same
 * "migrate" path: migrationOptions lists the candidate nodes, then migrate posts the chosen node's
 * uuid. No state is kept between calls.
 */
package com.allavel.launcher.features.cloud.api

import com.allavel.launcher.features.cloud.console.ConsoleSession
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Node migration plus the remaining singles: pending-changes on restart and
 * the agent install-log.
 */
class LifecycleApi(private val client: CloudClient) {

    suspend fun migrationOptions(id: String): MigrationOptions {
        val o = client.get(ServersApi.path(id, "migrate"))
        // Nodes from all regions are flattened into one list in region order. Each node's own
        // "region" field fills MigrationNode.region.
        val regions = o.array("regions").objects().flatMap { r ->
            r.array("nodes").objects().map { n ->
                MigrationNode(
                    uuid = n.string("id").orEmpty(),
                    name = n.string("name").orEmpty(),
                    region = n.string("region").orEmpty(),
                    pingMs = n.int("pingMs"),
                    eligible = n.bool("eligible") == true,
                    current = n.bool("isCurrentNode") == true,
                    reason = n.string("ineligibilityReason"),
                )
            }
        }
        // If the "server" object is missing, the current region is null instead of the call
        // failing.
        return MigrationOptions(o.obj("server")?.string("currentRegion"), regions)
    }

    /**
     * Migration uses a 300,000 ms (five-minute) timeout.
     */
    suspend fun migrate(id: String, nodeUuid: String): String? =
        client.postMessage(
            ServersApi.path(id, "migrate"),
            buildJsonObject { put("target_node_uuid", nodeUuid) },
            timeoutMs = 300_000L
        )

    suspend fun pendingChanges(id: String): PendingChanges {
        val o = client.get(ServersApi.path(id, "pending-changes"))
        // Without a "pending" object, both lists come back empty.
        val p = o.obj("pending") ?: return PendingChanges(emptyList(), emptyList())
        return PendingChanges(
            addons = p.array("addons").objects().map {
                // Uses the project name, then the filename, then an empty string, so each addon
                // still yields one entry.
                it.string("project_name") ?: it.string("filename") ?: ""
            },
            files = p.array("files").objects().map { it.string("file").orEmpty() },
        )
    }

    suspend fun installLog(numericId: Long, lines: Int = 400): List<String> {
        // The line count is clamped to 1..2000, so 0 requests 1 line and 5000 requests 2000.
        val answer = client.call(CloudClient.Call(
            HttpMethod.Get,
            apiPath("servers", numericId.toString(), "install-log"),
            query = listOf("lines" to lines.coerceIn(1, 2000).toString()),
            maxBody = 2_097_152, accept = "text/plain",
        ))
        // Trailing empty lines are dropped after cleaning, so a body ending in a newline gives no
        // blank last entry.
        return answer.body.lines()
            .map { ConsoleSession.clean(it) }
            .dropLastWhile { it.isEmpty() }
    }
}
