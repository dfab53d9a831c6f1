package com.allavel.launcher.game.java

import java.io.File
import java.nio.file.Path

/**
 * Whether any running process was started from an executable under [dir].
 * Paths are compared case-insensitively on Windows.
 */
fun processRunsFrom(dir: Path): Boolean {
    val windows = File.separatorChar == '\\'
    // The trailing separator stops /jre matching /jre-old; trimming first avoids a doubled
    // separator.
    val root = dir.toAbsolutePath().normalize().toString().trimEnd('/', '\\') + File.separator
    return ProcessHandle.allProcesses().anyMatch { handle ->
        val command = handle.info().command().orElse(null) ?: return@anyMatch false
        command.startsWith(root, ignoreCase = windows)
    }
}
