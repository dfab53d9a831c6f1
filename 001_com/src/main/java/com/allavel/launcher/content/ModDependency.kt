package com.allavel.launcher.content

import kotlinx.serialization.Serializable

// ─── Dependency helper ────────────────────────────────────────────────────────

/** Flat key/version constraint on a mod, identified by id. */
@Serializable
data class ModDependency(
    val id: String,
    val range: List<String> = emptyList(),
    val kind: RangeKind = RangeKind.FABRIC
) {
    /** Human-readable range string, e.g. ">=1.0.0 || <2.0.0", "*" when empty. */
    val rangeText: String get() = range.joinToString(" || ").ifBlank { "*" }
}
