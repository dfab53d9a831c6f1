package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.i18n.UiText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs block on Dispatchers.IO, keeping blocking work off the caller's thread.
 */
private suspend fun runUiText(block: () -> UiText): UiText = withContext(Dispatchers.IO) { block() }
