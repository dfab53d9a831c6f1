/*
 * Finds a game directory's log and crash-report files and turns one of them into bounded, redacted
 * text. list gathers files through scan, which classifies each regular file by its lowercased
 * name. read streams a file, gunzipping archived logs, through tail, which keeps only the last
 * maxBytes bytes, then passes the text to redact.
 */
package com.allavel.launcher.features.logs

import com.allavel.launcher.features.safety.SupportRedactor
import com.allavel.launcher.game.launch.SessionIdRedactor
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.io.path.name

object LogFiles {

    /**
     * Caps the bytes read from any file, compressed or not. The check runs before each 64 KiB
     * read, so up to one buffer more can be consumed.
     */
    private const val MAX_DECOMPRESSED = 64L * 1024 * 1024

    /** List logs + crash reports newest-first. Never follows symlinks out of the tree. */
    fun list(gameDir: Path): List<LogFile> {
        val logs = scan(gameDir.resolve("logs")) { name ->
            when {
                name.endsWith(".log.gz") -> LogFile.Kind.ARCHIVED_LOG
                name.endsWith(".log") -> LogFile.Kind.LOG
                else -> null
            }
        }
        val crashes = scan(gameDir.resolve("crash-reports")) { name ->
            if (name.endsWith(".txt")) LogFile.Kind.CRASH_REPORT else null
        }
        return (logs + crashes).sortedByDescending { it.modified }
    }

    /** Bounded read with redaction; gz decompressed through a capped tail ring so a small
     *  `.gz` can never exhaust memory. */
    fun read(
        file: LogFile,
        maxBytes: Int = MAX_TEXT_BYTES,
        home: String? = System.getProperty("user.home"),
        userName: String? = System.getProperty("user.name"),
    ): LogText {
        val (bytes, truncated) = Files.newInputStream(file.path).use { raw ->
            val stream = if (file.kind == LogFile.Kind.ARCHIVED_LOG) GZIPInputStream(raw.buffered()) else raw
            tail(stream, maxBytes)
        }
        var text = bytes.decodeToString()
        // substringAfter returns the whole text when there is no newline, so a single truncated
        // line is kept.
        if (truncated) text = text.substringAfter('\n', text) // drop the likely partial first line
        return LogText(text = redact(text, home, userName), truncated = truncated)
    }

    /** Transform only — credentials first, then the home directory, then the user's identity. */
    fun redact(text: String, home: String?, userName: String? = System.getProperty("user.name")): String {
        var out = SessionIdRedactor.redactCredentials(text)
        // Homes of three characters or fewer are skipped, so a value like "/" cannot rewrite every
        // slash. Both slash styles are tried case-insensitively, and the set drops the duplicates.
        if (!home.isNullOrBlank() && home.length > 3) {
            val variants = setOf(home, home.replace('\\', '/'), home.replace('/', '\\'))
            for (v in variants) out = out.replace(v, "~", ignoreCase = true)
        }
        return SupportRedactor.redactIdentity(out, userName)
    }

    private fun tail(input: InputStream, maxBytes: Int): Pair<ByteArray, Boolean> {
        val ring = ByteArray(maxBytes)
        var total = 0L
        val buf = ByteArray(64 * 1024)
        while (total < MAX_DECOMPRESSED) {
            val n = input.read(buf)
            if (n < 0) break
            // Byte number total+i lands at index (total+i) mod maxBytes, so the ring always holds
            // the most recent bytes.
            for (i in 0 until n) ring[((total + i) % maxBytes).toInt()] = buf[i]
            total += n
        }
        if (total <= maxBytes) return ring.copyOf(total.toInt()) to (total >= MAX_DECOMPRESSED)
        // Index start holds the oldest kept byte. With maxBytes 4 and total 10, bytes 6..9 sit at
        // indices 2,3,0,1, and rotating from start 2 restores their order.
        val start = (total % maxBytes).toInt()
        return (ring.copyOfRange(start, maxBytes) + ring.copyOfRange(0, start)) to true
    }

    private fun scan(dir: Path, kindOf: (String) -> LogFile.Kind?): List<LogFile> {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // The listing is materialized inside use, so the directory stream is closed before the
        // per-file stat calls.
        return Files.list(dir).use { s -> s.toList() }
            .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
            .mapNotNull { p ->
                val kind = kindOf(p.name.lowercase()) ?: return@mapNotNull null
                LogFile(
                    path = p,
                    kind = kind,
                    modified = Files.getLastModifiedTime(p).toMillis(),
                    sizeBytes = Files.size(p),
                )
            }
    }

    const val MAX_TEXT_BYTES = 4 * 1024 * 1024
}
