package com.allavel.launcher.features.cloud.panel

/**
 * A backup archive on the panel. [bytes] is its size, [createdAt] an
 * optional timestamp, [auto] marks automatic backups and [completed]
 * whether the backup has finished.
 */
data class PanelBackup(
    val id: String,
    val name: String,
    val bytes: Long,
    val createdAt: String?,
    val auto: Boolean,
    val completed: Boolean,
)
