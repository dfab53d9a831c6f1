package com.allavel.launcher.features.cloud.api

/**
 * running matches status case-insensitively, so any status containing "progress", such as
 * "IN_PROGRESS", counts as running.
 */
data class Backup(
    val id: String,
    val name: String,
    val bytes: Long,
    val status: String,
    val createdAt: String?,
    val completedAt: String?,
) {
    /** True while the backup is still in progress, pending or being created. */
    val running: Boolean
        get() = status.contains("progress", true) || status.equals("pending", true) ||
            status.equals("creating", true)
}
