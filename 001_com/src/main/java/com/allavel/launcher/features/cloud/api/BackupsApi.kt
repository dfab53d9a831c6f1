/*
 * Wraps the backup endpoints of the Cloud API behind BackupsBackend, sending each request through
 * the shared CloudClient. Per-server calls build their path with ServersApi.path, while the
 * schedule calls use one account-wide "backups" path and name the server in the body or reply.
 * JSON replies are read field by field, with defaults filling absent values.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import java.io.OutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Server backups through the Cloud API: listing, creating, restoring, deleting,
 * downloading, and the per-server backup schedule.
 */
class BackupsApi(private val client: CloudClient) : BackupsBackend {

    override suspend fun list(id: String): BackupList {
        val data = client.get(ServersApi.path(id, "backups")) as JsonObject
        // A missing id falls back to "uuid", then to an empty string; a missing size counts as 0
        // and a missing status as "completed".
        val backups = objects(data.array("backups")).map { b ->
            Backup(
                id = b.string("id") ?: b.string("uuid").orEmpty(),
                name = b.string("name").orEmpty(),
                bytes = b.long("bytes") ?: 0,
                status = b.string("status") ?: "completed",
                createdAt = b.string("created_at"),
                completedAt = b.string("completed_at"),
            )
        }
        // The limit defaults to 2 when the reply omits backup_limit.
        return BackupList(backups, data.int("backup_limit") ?: 2)
    }

    override suspend fun create(id: String, name: String?) {
        client.send(HttpMethod.Post, ServersApi.path(id, "backups"), buildJsonObject {
            // A null or blank name sends an empty object; otherwise the name is trimmed and cut to
            // 100 characters.
            if (!name.isNullOrBlank()) put("name", name.trim().take(100))
        })
    }

    override suspend fun restore(id: String, backupId: String, wipe: Boolean) {
        client.send(
            HttpMethod.Post,
            ServersApi.path(id, "backups", backupId),
            buildJsonObject {
                put("action", "restore")
                put("truncate", wipe)
            },
            // Longer timeout for restores.
            timeoutMs = 120_000,
        )
    }

    override suspend fun delete(id: String, backupId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "backups", backupId))
    }

    override suspend fun downloadUrl(id: String, backupId: String): String? {
        val data = client.get(ServersApi.path(id, "backups", backupId)) as JsonObject
        return (data.string("download_url") ?: data.string("url"))
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://127.0.0.1:") }
    }

    override suspend fun download(url: String, out: OutputStream, onProgress: (Long, Long?) -> Unit): Long =
        client.downloadExternal(url, out, MAX_BACKUP_BYTES, onProgress)

    override suspend fun schedule(serverUuid: String): BackupSchedule {
        val data = client.get(apiPath("backups")) as JsonObject
        // The reply lists every server, so only the first entry matching serverUuid is used; with
        // no match, current is null.
        val mine = objects(data.array("backups")).firstOrNull { it.string("server_uuid") == serverUuid }
        return BackupSchedule(
            current = mine?.string("backup_schedule"),
            options = data.array("schedule_options")?.mapNotNull { it.str() } ?: emptyList(),
        )
    }

    override suspend fun setSchedule(serverUuid: String, schedule: String?) {
        client.send(HttpMethod.Patch, apiPath("backups"), buildJsonObject {
            put("server_uuid", serverUuid)
            // A null schedule is sent as "disabled".
            put("schedule", schedule ?: "disabled")
        })
    }

    companion object {
        // Bound on a backup archive the launcher will pull to the device (50 GiB).
        const val MAX_BACKUP_BYTES: Long = 50L * 1024 * 1024 * 1024
    }
}
