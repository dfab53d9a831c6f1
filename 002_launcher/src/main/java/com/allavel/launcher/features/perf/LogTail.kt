package com.allavel.launcher.features.perf

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

/**
 * Lectura incremental de un archivo mientras crece. Lee solo lo nuevo sin
 * re-leerlo entero cada vez; si el archivo encoge, vuelve a empezar.
 */
class LogTail(private val file: Path) {

    private var offset = 0L
    private val pending = StringBuilder() // línea parcial (termina sin '\n')

    /** Líneas nuevas acumuladas desde la última llamada. Vacío si no hay nada. */
    fun read(): List<String> {
        if (!Files.isRegularFile(file)) return emptyList()
        val size = runCatching { Files.size(file) }.getOrDefault(0L)
        if (size < offset) { offset = 0L; pending.setLength(0) } // rotó / se vació
        if (size == offset) return emptyList()

        val bytes = runCatching {
            RandomAccessFile(file.toFile(), "r").use { raf ->
                raf.seek(offset)
                // At most MAX_READ bytes per call; the rest stays past offset for later calls, so
                // 2.5 MB of new data takes three reads.
                val want = minOf(size - offset, MAX_READ.toLong()).toInt()
                ByteArray(want).also { raf.readFully(it) }
            }
        }.getOrNull() ?: return emptyList()
        // Advanced only after a full read; a failed read returns empty and the same range is
        // retried on the next call.
        offset += bytes.size

        pending.append(String(bytes, Charsets.UTF_8))
        val lines = ArrayList<String>()
        while (true) {
            val nl = pending.indexOf("\n")
            if (nl < 0) break
            val line = pending.substring(0, nl)
            // Drops the '\r' of CRLF line endings.
            lines.add(line.trimEnd('\r'))
            pending.delete(0, nl + 1)
        }
        // Sin salto por mucho texto: una línea "infinita" no debe comerse la RAM.
        if (pending.length > MAX_LINE) pending.setLength(0)
        return lines
    }

    companion object {
        /** Techo por lectura (1 MB). */
        const val MAX_READ = 1 * 1024 * 1024
        const val MAX_LINE = 8 * 1024
    }
}
