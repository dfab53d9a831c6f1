package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.PlanItem

/**
 * One catalog mod resolved against the instance version.
 *
 *   candidate == null && skip != null   -> not available for this version
 *   conflictWith                        -> clashes with an installed mod
 *   otherwise                           -> ready to toggle
 *
 * `dependencies` holds the required mods that come along with this item.
 */
data class BoostItem(
    val mod: BoostMod,
    val candidate: Candidate? = null,
    val skip: SkipReason? = null,
    val conflictWith: String? = null,
    val dependencies: List<PlanItem> = emptyList(),
)
