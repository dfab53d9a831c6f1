package com.allavel.launcher.features.importer

import com.allavel.launcher.i18n.UiText

/** Result of importing one instance. */
data class ItemResult(
    val name: String,
    val launcher: ExternalLauncher,
    val status: ItemStatus,
    val instanceId: String? = null,
    val instanceName: String? = null,
    val error: UiText? = null,
    /** Files skipped within this instance, as opposed to a skipped instance. */
    val skipped: List<SkippedFile> = emptyList(),
    /** Servers merged from this instance, or `null`. */
    val servers: ServersMerge? = null,
)
