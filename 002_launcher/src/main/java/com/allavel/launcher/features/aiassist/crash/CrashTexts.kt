package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.game.launch.CrashInfo
import com.allavel.launcher.game.launch.GameLogBuffer
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The full crash text + recent log lines, for heuristic analysis. If the game wrote a crash
 *  report that wins outright; otherwise the exit summary joined with the tail of the in-memory
 *  log. Bounded to [MAX_CHARS] of the report or the last 4000 log lines. */
object CrashTexts {
    const val MAX_CHARS = 1_000_000

    suspend fun of(crash: CrashInfo, log: GameLogBuffer?): String = withContext(Dispatchers.IO) {
        // A missing or non-regular report path falls through to the log. An empty report makes
        // read return -1, which becomes 0 and gives an empty string with no log fallback.
        crash.reportFile?.let { if (Files.isRegularFile(it)) Files.newBufferedReader(it).use { r ->
            val buf = CharArray(MAX_CHARS); return@withContext String(buf, 0, r.read(buf).coerceAtLeast(0))
        } }
        // A null log gives an empty tail. A null summary is dropped.
        val tail = log?.all()?.takeLast(4000)?.joinToString("\n") { "[${it.level}] ${it.message}" }.orEmpty()
        listOfNotNull(crash.summary, tail).joinToString("\n")
    }
}
