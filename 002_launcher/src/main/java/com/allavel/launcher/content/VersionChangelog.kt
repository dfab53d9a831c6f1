/*
 * Holds one version's changelog text, possibly null, with its format.
 */
package com.allavel.launcher.content

data class VersionChangelog(
    /** API-ид версии. */
    val versionId: String,
    val versionNumber: String,
    val text: String?,
    val format: ChangelogFormat,
)
