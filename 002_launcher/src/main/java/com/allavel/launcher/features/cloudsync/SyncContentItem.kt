package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An item in the synced content list. */
@Serializable
data class SyncContentItem(
    val folder: String,
    val provider: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("version_id") val versionId: String,
    val title: String = "",
    @SerialName("file_name") val fileName: String = "",
    val enabled: Boolean = true,
)
