package com.allavel.launcher.features.modpacks.enzpack

import java.nio.file.Path
import kotlin.Pair

/**
 * Summary of one `.enzpack` export. [mrpackBytes] stays null when no `.mrpack` was written, and
 * both lists default to empty.
 */
data class EnzpackExportResult(
    val file: Path,
    val bytes: Long,
    /** Files referenced as Modrinth downloads. */
    val modrinth: Int,
    /** Files referenced as CurseForge downloads. */
    val curseforge: Int,
    /** Files embedded as blobs. */
    val embedded: Int,
    val blobs: Int,
    val embeddedBytes: Long,
    /** Files stripped from the export. */
    val stripped: Int,
    /** Size of the `.mrpack` written alongside, if any. */
    val mrpackBytes: Long? = null,
    /** Provider lookups that failed. */
    val lookupErrors: List<Pair<String, String>> = emptyList(),
    /** Secrets reported by the export. */
    val secrets: List<String> = emptyList(),
)
