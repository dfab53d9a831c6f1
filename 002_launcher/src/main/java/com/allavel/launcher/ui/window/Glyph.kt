package com.allavel.launcher.ui.window

/** A window control's glyph. */
enum class Glyph { MINIMIZE, MAXIMIZE, RESTORE, CLOSE }
