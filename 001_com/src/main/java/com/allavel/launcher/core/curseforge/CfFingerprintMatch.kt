package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/** One exact fingerprint match: the mod [id] and the [file] whose fingerprint matched. */
@Serializable
data class CfFingerprintMatch(
    val id: Int,
    val file: CfFile,
    val latestFiles: List<CfFile> = emptyList(),
)
