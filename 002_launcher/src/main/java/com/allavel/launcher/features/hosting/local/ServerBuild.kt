/*
 * Holds one server build and totals the declared sizes of its download steps.
 */
package com.allavel.launcher.features.hosting.local

/** A loader-specific server distribution. */
data class ServerBuild(
    val id: Long,
    val type: String,
    val versionId: String,
    val projectVersionId: String?,
    val name: String,
    val experimental: Boolean,
    val installation: List<List<InstallStep>>,
) {
    /**
     * Steps with a null size add zero, across all groups.
     */
    val downloadBytes: Long
        get() = installation.flatten().filterIsInstance<InstallStep.Download>().sumOf { it.size ?: 0L }
}
