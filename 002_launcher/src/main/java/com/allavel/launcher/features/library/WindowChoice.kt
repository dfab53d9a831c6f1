package com.allavel.launcher.features.library

/** Elección del modo de ventana. */
enum class WindowChoice { DEFAULT, CUSTOM, FULLSCREEN }
