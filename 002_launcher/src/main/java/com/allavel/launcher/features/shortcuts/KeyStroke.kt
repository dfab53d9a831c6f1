package com.allavel.launcher.features.shortcuts

import androidx.compose.ui.input.key.Key

/** A keyboard shortcut: one [key] plus modifier flags. */
data class KeyStroke(
    val key: Key,
    val ctrl: Boolean = false,
    val meta: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
)
