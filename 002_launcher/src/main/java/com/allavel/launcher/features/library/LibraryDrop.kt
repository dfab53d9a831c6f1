package com.allavel.launcher.features.library

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Where a released library drag lands:
 *   - [ToFolder] — into a folder, or `null` for none.
 *   - [OntoCard] — onto the card `targetId`, in that card's folder.
 */
sealed interface LibraryDrop {
    /**
     * A null folderId means the ungrouped section.
     */
    @StabilityInferred(parameters = 1) data class ToFolder(val folderId: String?) : LibraryDrop
    /**
     * folderId is the target card's folder, null when that card is ungrouped.
     */
    @StabilityInferred(parameters = 1) data class OntoCard(val targetId: String, val folderId: String?) : LibraryDrop
}
