package com.allavel.launcher.game.launch

/** Game window/screen resolution in pixels. */
data class Resolution(val width: Int, val height: Int)
