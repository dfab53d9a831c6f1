/*
 * Addon listing entry where slug, icon URL and author may be null and the other fields are
 * required.
 */
package com.allavel.launcher.features.cloud.api

data class AddonHit(
    val projectId: String,
    val slug: String?,
    val title: String,
    val description: String,
    val iconUrl: String?,
    val downloads: Long,
    val author: String?,
)
