/*
 * Runs the given suspending block once and returns its UiText result unchanged; any exception it
 * throws propagates.
 */
package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.UiText

internal suspend fun installedListCheck(
    block: suspend () -> UiText,
): UiText = block()
