/*
 * Adapts the panel's server backup routes to the BackupsBackend interface, sending every request
 * through the shared PanelApi and its client. Listing turns each loosely shaped backup JSON entry
 * into a Backup and reads the backup limit from the response metadata. Create, restore and delete
 * send one request each and return nothing. Downloading takes two steps: downloadUrl asks the
 * panel for a link, then download streams that link into the caller's stream.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.Backup
import com.allavel.launcher.features.cloud.api.BackupList
import com.allavel.launcher.features.cloud.api.BackupSchedule
import com.allavel.launcher.features.cloud.api.BackupsBackend
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.bool
import com.allavel.launcher.features.cloud.api.int_
import com.allavel.launcher.features.cloud.api.long_
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string
import io.ktor.http.HttpMethod
import java.io.OutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Backups for panel-backed servers.
 *
 * The panel has no backup schedule route, so [schedule] and [setSchedule]
 * are unsupported.
 */
internal class PanelBackupsBackend(private val panel: PanelApi) : BackupsBackend {

    override suspend fun list(id: String): BackupList {
        val dto = panel.client.json(
            CloudClient.Call(
                method = HttpMethod.Get,
                path = panel.server(id, "backups")
            )
        )
        // An entry with neither `uuid` nor `id` is skipped instead of failing the whole list;
        // `uuid` wins when both exist.
        val list = PanelJson.list(dto, "backups").mapNotNull { b ->
            val bId = b.string("uuid") ?: b.string("id") ?: return@mapNotNull null
            // Example without `status`: completed_at null and is_successful false gives
            // "in_progress", while is_successful true gives "completed".
            val completedAt = b.string("completed_at")
            // Without a `status`, a backup counts as finished once it has a
            // completion time or is marked `is_successful`.
            val status = b.string("status")
                ?: if (completedAt == null && b.bool("is_successful") != true) "in_progress" else "completed"
            // Missing fields fall back: the name becomes the id, and the size tries `bytes`, then
            // `size`, then 0.
            Backup(
                id = bId,
                name = b.string("name") ?: bId,
                bytes = b.long_("bytes") ?: b.long_("size") ?: 0L,
                status = status,
                createdAt = b.string("created_at"),
                completedAt = completedAt
            )
        }
        // The limit is read only when the response root is an object, so a non-object body or a
        // missing meta.backup_limit yields DEFAULT_LIMIT, 99.
        val limit = (dto as? JsonObject)?.obj("meta")?.int_("backup_limit") ?: DEFAULT_LIMIT
        return BackupList(backups = list, limit = limit)
    }

    override suspend fun create(id: String, name: String?) {
        // A blank name leaves the body empty so the panel picks the name.
        val body = buildJsonObject {
            // The name is trimmed and then cut to 100 characters, so "  nightly  " is sent as
            // "nightly".
            if (!name.isNullOrBlank()) put("name", name.trim().take(100))
        }
        panel.send(HttpMethod.Post, panel.server(id, "backups"), body)
    }

    /**
     * The send is given a 120,000 ms (two-minute) timeout.
     */
    override suspend fun restore(id: String, backupId: String, wipe: Boolean) {
        // `truncate` asks the panel to clear the server files before restoring.
        panel.send(
            HttpMethod.Post,
            panel.server(id, "backups", backupId, "restore"),
            buildJsonObject { put("truncate", wipe) },
            timeoutMs = 120_000L
        )
    }

    override suspend fun delete(id: String, backupId: String) {
        panel.send(HttpMethod.Delete, panel.server(id, "backups", backupId))
    }

    override suspend fun downloadUrl(id: String, backupId: String): String? {
        val dto = panel.client.json(
            CloudClient.Call(
                method = HttpMethod.Get,
                path = panel.server(id, "backups", backupId, "download")
            )
        )
        // Only the link is fetched here, and download later streams the bytes from it.
        return signedUrl(dto)
    }

    /**
     * The byte cap is 50 × 1,073,741,824 = 53,687,091,200.
     */
    override suspend fun download(
        url: String,
        out: OutputStream,
        onProgress: (done: Long, total: Long?) -> Unit
    ): Long {
        // Capped at 50 GiB.
        return panel.client.downloadExternal(url, out, 53_687_091_200L, onProgress)
    }

    override suspend fun schedule(serverUuid: String): BackupSchedule =
        throw UnsupportedOperationException("The panel has no backup schedule route")

    override suspend fun setSchedule(serverUuid: String, schedule: String?): Unit =
        throw UnsupportedOperationException("The panel has no backup schedule route")

    private companion object {
        const val DEFAULT_LIMIT = 99
    }
}
