/*
 * One logged event with an id; actor, IP, timestamp text and JSON metadata may each be null.
 */
package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonObject

data class ActivityEntry(
    val id: String,
    val event: String,
    val actor: String?,
    val ip: String?,
    val createdAt: String?,
    val metadata: JsonObject?,
)
