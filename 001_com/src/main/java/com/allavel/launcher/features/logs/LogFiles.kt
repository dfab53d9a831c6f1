package com.allavel.launcher.features.logs

import com.allavel.launcher.features.safety.SupportRedactor
import com.allavel.launcher.game.launch.SessionIdRedactor
import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.io.path.name

/** Enumeration + safe reading of a runner's log artifacts. The size cap bounds memory; the
 *  gzip cap bounds a hostile/corrupt archive's decompression ratio. */
internal object LogFiles {
    /**
     * Caps the bytes kept for display, 4 MiB by default, regardless of file size.
     */
    const val MAX_TEXT_BYTES = 4 * 1024 * 1024
    /**
     * Upper bound on bytes read from any stream, so a small gzip that inflates hugely stops at 64
     * MiB.
     */
    private const val MAX_DECOMPRESSED = 64L * 1024 * 1024

    fun list(gameDir: Path): List<LogFile> {
        val logs = scan(gameDir.resolve("logs")) { name ->
            when {
                name.endsWith(".log.gz") -> LogFile.Kind.ARCHIVED_LOG
                name.endsWith(".log") -> LogFile.Kind.LOG
                else -> null
            }
        }
        val crashes = scan(gameDir.resolve("crash-reports")) { name ->
            LogFile.Kind.CRASH_REPORT.takeIf { name.endsWith(".txt") }
        }
        // Logs and crash reports are merged into one list, newest first.
        return (logs + crashes).sortedByDescending { it.lastModified }
    }

    /** Reads the TAIL of a file (the recent lines; for archives, of the decompressed text)
     *  capped at [maxBytes], then redacts credentials and identity. */
    fun read(
        file: LogFile,
        maxBytes: Int = MAX_TEXT_BYTES,
        home: String? = System.getProperty("user.home"),
        userName: String? = System.getProperty("user.name"),
    ): LogText {
        val (bytes, truncated) = Files.newInputStream(file.path).use { raw ->
            val stream: InputStream = if (file.kind == LogFile.Kind.ARCHIVED_LOG) {
                GZIPInputStream(if (raw is BufferedInputStream) raw else BufferedInputStream(raw))
            } else {
                raw
            }
            tail(stream, maxBytes)
        }
        // Drop the leading partial line a tail cut can leave on the first bytes.
        val text = bytes.decodeToString().let {
            // With no newline at all, the whole text is kept rather than emptied.
            if (truncated) it.substringAfter('\n', it) else it
        }
        return LogText(redact(text, home, userName), truncated)
    }

    fun redact(text: String, home: String?, userName: String? = System.getProperty("user.name")): String {
        // Credentials go first, before any path or name rewriting can change the text they are
        // matched in.
        var out = SessionIdRedactor.redactCredentials(text)
        // Collapse the literal home dir to ~ first (longest/most specific before the
        // name-level pass), for both separator styles a log may use.
        if (!home.isNullOrBlank() && home.length > 3) {
            val norm = home.replace('\\', '/')
            // The set drops duplicates when the home has no separator to swap.
            for (variant in setOf(home, norm, home.replace('/', '\\'))) {
                out = out.replace(variant, "~", ignoreCase = true)
            }
        }
        return SupportRedactor.redactIdentity(out, userName)
    }

    /** Reads the stream (up to the decompression cap) but keeps only the last [maxBytes] —
     *  the file's tail without loading it whole. */
    private fun tail(input: InputStream, maxBytes: Int): Pair<ByteArray, Boolean> {
        // maxBytes must be positive, since every index is taken modulo it.
        val ring = ByteArray(maxBytes)
        var total = 0L
        val buf = ByteArray(64 * 1024)
        // Reads in 64 KiB chunks, so total can pass the cap by up to one chunk.
        while (total < MAX_DECOMPRESSED) {
            val read = input.read(buf)
            if (read < 0) break
            for (i in 0 until read) ring[((total + i) % maxBytes).toInt()] = buf[i]
            total += read
        }
        // A stream stopped by the cap is flagged truncated even if its bytes fit.
        if (total <= maxBytes) return ring.copyOf(total.toInt()) to (total >= MAX_DECOMPRESSED)
        // The oldest kept byte sits just after the last write. With maxBytes 4 and total 10, start
        // is 2, giving ring[2..4) then ring[0..2).
        val start = (total % maxBytes).toInt()
        return (ring.copyOfRange(start, maxBytes) + ring.copyOfRange(0, start)) to true
    }

    private fun scan(dir: Path, kindOf: (String) -> LogFile.Kind?): List<LogFile> {
        // Symlinked directories and files are never followed, so only real entries under the game
        // dir are listed.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return Files.list(dir).use { stream ->
            stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.toList()
        }.mapNotNull { path ->
            val kind = kindOf(path.name.lowercase()) ?: return@mapNotNull null
            LogFile(
                path,
                kind,
                Files.getLastModifiedTime(path).toMillis(),
                Files.size(path),
            )
        }
    }
}
