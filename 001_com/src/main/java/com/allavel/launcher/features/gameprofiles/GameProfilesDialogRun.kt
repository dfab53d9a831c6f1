package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a blocking GameProfiles dialog operation off the calling thread and
 * returns the message it produced.
 */
private suspend fun gameProfilesDialogRun(block: () -> UiText): UiText =
    withContext(Dispatchers.IO) {
        // Exceptions thrown by block propagate to the caller; nothing here catches them.
        block()
    }
