/*
 * Serializable record of one share: its code, URL, title, size in bytes and creation time.
 */
package com.allavel.launcher.features.modpacks.share

import kotlinx.serialization.Serializable

@Serializable
data class LocalShare(
    val code: String,
    val url: String,
    val title: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
