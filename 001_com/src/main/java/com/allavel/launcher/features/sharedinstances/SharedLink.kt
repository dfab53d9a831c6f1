/*
 * Describes one link to a shared instance as an immutable kotlinx-serializable record; being a
 * data class, it is changed by making a copy.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take those defaults, so only
 * instanceId, code and role are required.
 */
@Serializable
data class SharedLink(
    val instanceId: String,
    val code: String,
    val role: SharedRole,
    val categories: List<String> = SharedRules.DEFAULT_CATEGORIES,
    val folders: List<String> = emptyList(),
    val current: SharedSnapshot? = null,
    val previous: SharedSnapshot? = null,
    val ended: SharedEnd? = null,
    val beta: Boolean = false,
    val keepInSync: Boolean = false,
    val autoPublish: Boolean = false,
)
