package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path

/**
 * Best-effort crash attribution from what Minecraft leaves behind. It is a heuristic, never
 * authoritative: a crash report written by the game, an `hs_err_pid*.log` left by a JVM-level
 * abort, or the last game error in the log after a non-zero exit. A clean exit yields `null`.
 */
object CrashDetector {
    /**
     * @param startedAt wall-clock launch time; only artifacts at least this new are considered,
     *   so a previous session's report is never blamed for the current run.
     * @param killed the game was stopped on purpose, so a non-zero exit alone is not a crash.
     */
    fun detect(
        gameDir: Path,
        startedAt: Long,
        exitCode: Int,
        killed: Boolean,
        log: GameLogBuffer,
    ): CrashInfo? {
        // The authoritative artifact: a crash report Minecraft wrote itself.
        val report = newestFile(gameDir.resolve("crash-reports"), startedAt) { it.endsWith(".txt") }
        // A crash report is returned even when the game was killed or exited with 0, because it is
        // checked before the exit code. The description is null if the file can't be read or has
        // no "Description:" line.
        if (report != null) {
            val description = runCatching {
                Files.readAllLines(report)
                    .firstOrNull { it.startsWith("Description:") }
                    ?.removePrefix("Description:")
                    ?.trim()
            }.getOrNull()
            return CrashInfo(report, description)
        }

        // With no report, a deliberate kill or a clean exit is never attributed as a crash, and
        // hs_err files are not looked at.
        if (killed || exitCode == 0) return null

        // A JVM-level abort (e.g. a segfault) the game itself never reported.
        val hsErr = newestFile(gameDir, startedAt) {
            it.startsWith("hs_err_pid") && it.endsWith(".log")
        }
        if (hsErr != null) {
            val summary = runCatching {
                // Takes the first matching line only; the summary is null if none matches or the
                // read fails.
                Files.readAllLines(hsErr).firstOrNull { line ->
                    line.startsWith("# Problematic frame") ||
                        line.contains("EXCEPTION_") ||
                        line.contains("SIGSEGV")
                }
            }.getOrNull()?.trim('#', ' ')
            return CrashInfo(hsErr, summary)
        }

        // No artifact on disk: a non-zero exit is still reported as a crash, summarised by the
        // first line of the last error/fatal line the game logged, if any.
        val lastGameError = log.all().lastOrNull { line ->
            line.source == LogSource.GAME &&
                (line.level == LogLevel.ERROR || line.level == LogLevel.FATAL)
        }
        // Error messages can span several lines (for example a stack trace), so only the first
        // line is kept. The summary is null when no game error was logged.
        val summary = lastGameError?.message?.lineSequence()?.firstOrNull()
        return CrashInfo(null, summary)
    }

    private fun newestFile(dir: Path, since: Long, nameFilter: (String) -> Boolean): Path? {
        // A missing crash-reports folder yields null here instead of letting Files.list throw.
        if (!Files.isDirectory(dir)) return null
        // One second of slack for coarse file-system timestamps.
        return Files.list(dir).use { files ->
            files
                .filter { path ->
                    Files.isRegularFile(path) &&
                        nameFilter(path.fileName.toString()) &&
                        Files.getLastModifiedTime(path).toMillis() >= since - 1000
                }
                .max(compareBy { Files.getLastModifiedTime(it) })
                .orElse(null)
        }
    }
}
