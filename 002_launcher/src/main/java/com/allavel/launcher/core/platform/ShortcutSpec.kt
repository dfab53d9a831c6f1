package com.allavel.launcher.core.platform

import java.nio.file.Path

/**
 * copy() with a new name keeps the old fileStem unless one is passed explicitly.
 */
data class ShortcutSpec(
    val name: String,
    val command: ShortcutCommand,
    val description: String,
    val icon: Path? = null,
    /** Stem used as the shortcut file name. */
    val fileStem: String = Shortcuts.fileName(name),
)
