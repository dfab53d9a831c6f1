/*
 * Builds the crash text for advice: the report file's contents if it exists, otherwise the crash
 * summary plus recent log lines.
 */
package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.game.launch.CrashInfo
import com.allavel.launcher.game.launch.GameLogBuffer
import java.nio.file.Files

/** The crash report's text, preferred over the last lines of the log. */
internal suspend fun crashText(crash: CrashInfo, log: GameLogBuffer?): String {
    crash.reportFile?.let { report ->
        if (Files.isRegularFile(report)) {
            return Files.newBufferedReader(report).use { r ->
                val buf = CharArray(1_000_000)
                // One read call, capped at one million chars; an empty file's -1 becomes 0,
                // yielding an empty string.
                val n = r.read(buf).coerceAtLeast(0)
                String(buf, 0, n)
            }
        }
    }
    val lines = log?.all().orEmpty().takeLast(4_000)
    return listOfNotNull(crash.summary, lines.joinToString("\n") { "[${it.level}] ${it.message}" }).joinToString("\n")
}
