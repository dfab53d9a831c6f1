package com.allavel.launcher.game.launch

import java.nio.file.Path

/**
 * Where a crashed run left its evidence, and the one-line gist of it.
 *
 * [reportFile] is the crash artifact on disk — a file from `crash-reports/`
 * or a JVM-generated `hs_err_pid*.log` — or `null` if no file was found and
 * the verdict rests on the game's error/fatal log lines alone. [summary] is a
 * single short line: the crash report's `Description:`, the matching `hs_err`
 * line, or the first line of the last error message, depending on which kind
 * of evidence was found.
 */
data class CrashInfo(
    val reportFile: Path?,
    val summary: String?,
)
