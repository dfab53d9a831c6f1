package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

// ── Fingerprint matching response ──────────────────────────────────────────────

@Serializable
data class CfFingerprintResult(
    val isCacheBuilt: Boolean = true,
    val exactMatches: List<CfFingerprintMatch> = emptyList(),
    val exactFingerprints: List<Long> = emptyList(),
    val unmatchedFingerprints: List<Long> = emptyList(),
)
