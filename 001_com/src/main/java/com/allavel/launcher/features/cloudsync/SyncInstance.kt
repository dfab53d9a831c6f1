/*
 * Describes one launcher instance for cloud sync as a serializable record whose version and client
 * fields use snake_case keys.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, minecraftVersion and loader lack defaults, so JSON missing any of them fails to
 * decode, while absent fields fall back to their defaults.
 */
@Serializable
data class SyncInstance(
    val format: Int = 1,
    val name: String,
    @SerialName("minecraft_version")
    val minecraftVersion: String,
    val loader: String,
    @SerialName("loader_version")
    val loaderVersion: String? = null,
    val icon: String = "cube",
    @SerialName("allavel_client")
    val allavelClient: Boolean = false,
    val content: List<SyncContentItem> = emptyList(),
    val settings: SyncInstanceSettings = SyncInstanceSettings(),
)
