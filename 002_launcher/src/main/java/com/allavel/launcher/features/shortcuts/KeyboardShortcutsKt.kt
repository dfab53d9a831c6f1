/*
 * Adds an AppServices property that gets the KeyboardShortcuts feature through feature, whose
 * factory passes in settings.
 */
@file:JvmName("KeyboardShortcutsKt")

package com.allavel.launcher.features.shortcuts

import com.allavel.launcher.core.AppServices

val AppServices.keyboardShortcuts: KeyboardShortcuts
    get() = feature(KeyboardShortcuts::class) { KeyboardShortcuts(settings) }
