package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * A JAR that was moved into the quarantine folder.
 *
 * Keeps its metadata (SHA-256, timestamp, original path, list of
 * findings) so the user can see what happened to it.
 */
@Serializable
data class QuarantinedFile(
    val id: String,
    val instanceId: String,
    val instanceName: String,
    val originalPath: String,
    val fileName: String,
    val sha256: String,
    val findings: List<MalwareFinding>,
    val at: Long,
)
