package com.allavel.launcher.features.modsets

import com.allavel.launcher.i18n.UiText

/**
 * Runs block at once on the calling thread and returns its result unchanged.
 */
private fun modSetsIo(block: () -> UiText): UiText = block()
