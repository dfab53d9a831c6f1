package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

// ── Hash ───────────────────────────────────────────────────────────────────────

@Serializable
data class CfHash(
    val value: String = "",
    val algo: Int = 0,
)
