package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path
import kotlin.comparisons.compareBy

/**
 * Decides which artifact, if any, represents a crash of the process that just
 * exited.
 *
 * A crash report in `crash-reports/` is checked first, however the run ended.
 * JVM-level faults leave a `hs_err_pid*.log` in the game directory instead.
 * When neither is found but the run was not killed and exited with a non-zero
 * code, the last error/fatal line of the game's in-memory log is the best
 * remaining signal.
 *
 * A file is only considered if its mtime is at or after the launch's start
 * (minus a small slack), so an older crash report is not mistaken for this
 * run's crash.
 */
internal object CrashDetector {
    /** Slack, in millis, subtracted from `startedAt` before comparing against a file's mtime. */
    private const val TS_SLACK_MS = 1_000L

    /**
     * Returns a crash artifact for a process that just exited, or `null` if
     * nothing points to a crash.
     *
     * [startedAt] is the wall-clock time (epoch millis) the launch started;
     * files older than that (minus the slack) are ignored. [killed] means the
     * launcher stopped the game itself; such a run, like one that exited with
     * code 0, is only reported if a fresh crash report exists.
     */
    fun detect(
        gameDir: Path,
        startedAt: Long,
        exitCode: Int,
        killed: Boolean,
        log: GameLogBuffer,
    ): CrashInfo? {
        // Example: startedAt 10_000 gives a floor of 9_000, so a file modified at 9_500 still
        // counts as this run's.
        val floorMs = startedAt - TS_SLACK_MS

        val newestReport =
            newestFile(gameDir.resolve("crash-reports"), floorMs) { it.endsWith(".txt") }
        if (newestReport != null) {
            // The report's `Description:` line, prefix stripped.
            val description =
                runCatching {
                    // Any read failure, such as undecodable bytes or a vanished file, only costs
                    // the summary; the report is still returned with a null summary.
                    Files.readAllLines(newestReport)
                        .firstOrNull { it.startsWith("Description:") }
                        ?.removePrefix("Description:")
                        ?.trim()
                }.getOrNull()
            return CrashInfo(reportFile = newestReport, summary = description)
        }

        // A killed or clean-exit run counts as a crash only through a fresh crash report, so
        // hs_err files and log lines are never consulted for it.
        if (killed || exitCode == 0) return null

        val newestHsErr =
            newestFile(gameDir, floorMs) { it.startsWith("hs_err_pid") && it.endsWith(".log") }
        if (newestHsErr != null) {
            // First line naming the problematic frame, an EXCEPTION_ code or a SIGSEGV.
            val summary =
                runCatching {
                    Files.readAllLines(newestHsErr).firstOrNull { line ->
                        line.startsWith("# Problematic frame") ||
                            line.contains("EXCEPTION_") ||
                            line.contains("SIGSEGV")
                    }
                }.getOrNull()
            // Strips the leading "#" markers and spaces of hs_err lines from both ends.
            return CrashInfo(reportFile = newestHsErr, summary = summary?.trim('#', ' '))
        }

        // Last resort: no file was found. Take the game's most recent error or
        // fatal line; its first line is the best one-line description available.
        val lastErrorOrFatal =
            log.all().lastOrNull {
                // Only GAME lines count; lines from other sources are ignored even at ERROR or
                // FATAL.
                it.source == LogSource.GAME &&
                    (it.level == LogLevel.ERROR || it.level == LogLevel.FATAL)
            }
        // A non-zero exit alone is reported as a crash here, with a null summary when no error or
        // fatal line is buffered.
        return CrashInfo(reportFile = null, summary = lastErrorOrFatal?.message?.lineSequence()?.firstOrNull())
    }

    /**
     * The newest regular file directly under [dir] (not recursive) that
     * [nameFilter] accepts and whose mtime is at or after [floorMs], or
     * `null` if [dir] is not a directory or has no such file.
     */
    private fun newestFile(
        dir: Path,
        floorMs: Long,
        nameFilter: (String) -> Boolean,
    ): Path? {
        if (!Files.isDirectory(dir)) return null
        // use closes the directory stream that Files.list keeps open until closed.
        return Files.list(dir).use { stream ->
            stream
                .filter { Files.isRegularFile(it) && nameFilter(it.fileName.toString()) }
                .filter { Files.getLastModifiedTime(it).toMillis() >= floorMs }
                .max(compareBy { Files.getLastModifiedTime(it).toMillis() })
                .orElse(null)
        }
    }
}
