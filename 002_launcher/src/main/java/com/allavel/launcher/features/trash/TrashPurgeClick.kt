package com.allavel.launcher.features.trash

import androidx.compose.runtime.MutableState

/** Ask for confirmation before permanently deleting one entry. */
class TrashPurgeClick(private val entry: TrashEntry, private val confirmPurge: MutableState<TrashEntry?>) : () -> Unit {
    /**
     * The click only hands this entry to confirmPurge; no purge is called here.
     */
    override fun invoke() = setConfirmPurge(confirmPurge, entry)
}
