package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import java.io.OutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Backup operations against the cloud client API. Download is a two-step: ask this API for a
 * download URL, then pull the bytes from that external URL.
 */
class BackupsApi(private val client: CloudClient) : BackupsBackend {

    override suspend fun list(id: String): BackupList {
        val root = client.get(ServersApi.path(id, "backups")) as JsonObject
        return BackupList(
            backups = root.array("backups").objects().map { b ->
                Backup(
                    id = b.string("id") ?: b.string("uuid") ?: "",
                    name = b.string("name").orEmpty(),
                    sizeBytes = b.long("bytes") ?: 0L,
                    status = b.string("status") ?: "completed",
                    createdAt = b.string("created_at"),
                    completedAt = b.string("completed_at"),
                )
            },
            backupLimit = root.int("backup_limit") ?: 2,
        )
    }

    override suspend fun create(id: String, name: String?) {
        client.send(HttpMethod.Post, ServersApi.path(id, "backups"), buildJsonObject {
            // A null or blank name omits the field; otherwise it is trimmed and cut to 100
            // characters.
            if (!name.isNullOrBlank()) put("name", name.trim().take(100))
        })
    }

    override suspend fun restore(id: String, backupId: String, wipe: Boolean) {
        // wipe is sent as "truncate". Restore gets a 120,000 ms timeout.
        client.send(HttpMethod.Post, ServersApi.path(id, "backups", backupId), buildJsonObject {
            put("action", "restore")
            put("truncate", wipe)
        }, timeoutMs = 120_000)
    }

    override suspend fun delete(id: String, backupId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "backups", backupId))
    }

    override suspend fun downloadUrl(id: String, backupId: String): String? {
        val root = client.get(ServersApi.path(id, "backups", backupId)) as JsonObject
        return (root.string("download_url") ?: root.string("url"))?.takeIf {
            // Only https and the loopback host 127.0.0.1 are accepted. Still blocks
            // http(s)://localhost and ordinary http.
            it.startsWith("https://") || it.startsWith("http://127.0.0.1:")
        }
    }

    override suspend fun download(url: String, out: OutputStream, onProgress: (Long, Long) -> Unit): Long =
        client.downloadExternal(url, out, maxBytes = MAX_BACKUP_BYTES, onProgress = onProgress)

    override suspend fun schedule(serverUuid: String): BackupSchedule {
        val root = client.get(apiPath("backups")) as JsonObject
        // Read from the account-wide list by server_uuid. Null when the server is missing or has
        // no schedule.
        val current = root.array("backups").objects().firstOrNull { it.string("server_uuid") == serverUuid }
            ?.string("backup_schedule")
        val options = root.array("schedule_options")?.mapNotNull { it.str() } ?: emptyList()
        return BackupSchedule(schedule = current, options = options)
    }

    override suspend fun setSchedule(serverUuid: String, schedule: String?) {
        client.send(HttpMethod.Patch, apiPath("backups"), buildJsonObject {
            put("server_uuid", serverUuid)
            // A null schedule is sent as "disabled".
            put("schedule", schedule ?: "disabled")
        })
    }

    companion object {
        /**
         * 50 GiB cap: 50 × 1024 × 1024 × 1024 = 53,687,091,200 bytes, passed as maxBytes to
         * downloadExternal.
         */
        const val MAX_BACKUP_BYTES = 50L * 1024 * 1024 * 1024
    }
}
