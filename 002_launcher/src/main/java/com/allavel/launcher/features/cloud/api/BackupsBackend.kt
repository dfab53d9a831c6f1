/*
 * Declares suspendable backup operations keyed by a server id (listing, creating, restoring,
 * deleting and fetching backups), plus reading and replacing a server's backup schedule.
 */
package com.allavel.launcher.features.cloud.api

import java.io.OutputStream

/** Backup operations on cloud servers. */
interface BackupsBackend {
    suspend fun list(id: String): BackupList
    suspend fun create(id: String, name: String?)
    suspend fun restore(id: String, backupId: String, wipe: Boolean)
    suspend fun delete(id: String, backupId: String)
    /**
     * The result is nullable, so callers must handle null before using any returned String.
     */
    suspend fun downloadUrl(id: String, backupId: String): String?
    suspend fun download(url: String, out: OutputStream, onProgress: (Long, Long?) -> Unit): Long

    suspend fun schedule(serverUuid: String): BackupSchedule
    suspend fun setSchedule(serverUuid: String, schedule: String?)
}
