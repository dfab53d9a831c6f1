package com.allavel.launcher.game.java

import java.io.File
import java.nio.file.Path

/**
 * Whether any running process has its executable under [dir]; the comparison ignores case
 * on Windows.
 */
fun processRunsFrom(dir: Path): Boolean {
  val windows = File.separatorChar == '\\'
  // The trailing separator keeps "/opt/jre2/..." from matching the root "/opt/jre/".
  val root = dir.toAbsolutePath().normalize().toString().trimEnd('/', '\\') + File.separator
  return ProcessHandle.allProcesses().anyMatch { handle ->
    val command = handle.info().command().orElse(null) ?: return@anyMatch false
    command.startsWith(root, ignoreCase = windows)
  }
}
