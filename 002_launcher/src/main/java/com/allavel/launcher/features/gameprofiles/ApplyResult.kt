package com.allavel.launcher.features.gameprofiles

import java.nio.file.Path

/**
 * Outcome of applying a set of entries to a target.
 */
data class ApplyResult(
    /** Number of entries applied. */
    val applied: Int,
    /** Keys the target doesn't know. */
    val unknownToTarget: List<String>,
    /** Entries reported as incompatible. */
    val incompatible: List<String>,
    /** True when the file was created. */
    val createdFile: Boolean,
    /** True when the target was a client config. */
    val clientConfig: Boolean,
    /** Backup of the original, if one was made. */
    val backup: Path?,
)
