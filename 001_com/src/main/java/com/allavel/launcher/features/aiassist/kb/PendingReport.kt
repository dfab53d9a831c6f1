/*
 * Describes a serializable record that pairs one instance's findings and mod list with an action
 * and timestamp.
 */
package com.allavel.launcher.features.aiassist.kb

import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so kotlinx.serialization decoding needs every field
 * present.
 */
@Serializable
data class PendingReport(
    val instanceId: String,
    val signature: String,
    val minecraftVersion: String,
    val loader: String,
    val findings: List<String>,
    val mods: List<String>,
    val action: String,
    val mod: String,
    val at: Long,
)
