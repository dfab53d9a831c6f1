package com.allavel.launcher.core.platform

/** An executable and its argument list. */
data class ShortcutCommand(val executable: String, val arguments: List<String>)
