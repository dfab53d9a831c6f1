package com.allavel.launcher.features.importer

import com.allavel.launcher.instances.Instance

data class ImportResult(
    val instance: Instance,
    val skippedFiles: List<SkippedFile>,
    val servers: ServersMerge? = null,
) {
    /**
     * Drops worlds the user did not select, so this lists only paths skipped for other reasons.
     */
    val skipped: List<String> get() = skippedFiles.filter { it.reason != SkipReason.WORLD_NOT_SELECTED }.map { it.path }
}
