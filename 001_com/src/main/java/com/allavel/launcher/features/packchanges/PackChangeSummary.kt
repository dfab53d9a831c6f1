/*
 * Records one pack version change as serializable data, with an optional starting version, the new
 * version, a timestamp, item lists and a dismissed flag.
 */
package com.allavel.launcher.features.packchanges

import kotlinx.serialization.Serializable

/**
 * One recorded pack-version transition.
 */
@Serializable
data class PackChangeSummary(
    val pack: String,
    val fromVersion: String?,
    val toVersion: String,
    val at: Long,
    val added: List<ChangedItem> = emptyList(),
    val removed: List<ChangedItem> = emptyList(),
    val updated: List<ChangedItem> = emptyList(),
    val dismissed: Boolean = false,
) {
    /**
     * True only when all three item lists are empty, so a version bump with no item differences
     * still counts as empty.
     */
    val isEmpty: Boolean get() = added.isEmpty() && removed.isEmpty() && updated.isEmpty()
}
