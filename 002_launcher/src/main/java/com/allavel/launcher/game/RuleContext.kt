package com.allavel.launcher.game

import com.allavel.launcher.core.platform.PlatformInfo

/** OS context for evaluating rules. */
data class RuleContext(
    val platform: PlatformInfo,
    /** Active optional features (demo_user, has_custom_resolution…) — empty by default */
    val features: Set<String> = emptySet(),
)
