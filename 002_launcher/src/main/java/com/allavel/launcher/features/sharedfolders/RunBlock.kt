/*
 * Runs a block that produces UiText, blocking the calling thread until done.
 */
package com.allavel.launcher.features.sharedfolders

import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.runBlocking

internal fun runBlock(block: () -> UiText): UiText = runBlocking { block() }
