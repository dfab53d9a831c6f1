package com.allavel.launcher.features.modpacks.export

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Упаковка .enzpack/.zip: тексты (манифест и т.п.) — из памяти, файлы —
 * прямым копированием в [ZipOutputStream].
 *
 * Пишет во временный `.part`, по успеху переименовывает в выходной путь, по
 * отмене/ошибке удаляет — не оставляет усечённый zip под именем выхода.
 * Корутина — чтобы отмена корутины прерывала и упаковку.
 */
internal object PackZip {
    /**
     * [texts] — имя внутри архива → готовое содержимое; [files] — имя внутри
     * архива → исходный файл на диске.
     * [onProgress] — доля записанных байт входных файлов от их общего размера.
     */
    suspend fun write(
        out: Path,
        texts: List<Pair<String, String>>,
        files: List<Pair<String, Path>>,
        onProgress: (Float) -> Unit = {},
    ) {
        Files.createDirectories(out.toAbsolutePath().parent)
        // The temporary file sits in the output's directory, so the final move is a rename there.
        val part = out.resolveSibling(out.name + ".part")
        // Нечитаемый размер считаем нулём; общий размер не меньше 1.
        val total = files.sumOf { (_, p) -> runCatching { Files.size(p) }.getOrElse { 0L } }
            .coerceAtLeast(1L)
        var done = 0L
        try {
            ZipOutputStream(Files.newOutputStream(part).buffered()).use { zip ->
                for ((arcName, text) in texts) {
                    zip.putNextEntry(ZipEntry(arcName))
                    zip.write(text.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
                for ((arcName, file) in files) {
                    // Cancellation is checked only between files, never during one copy or while
                    // writing texts.
                    currentCoroutineContext().ensureActive()
                    zip.putNextEntry(ZipEntry(arcName))
                    // Copies into the open stream without closing it, so the next entry can
                    // follow.
                    Files.copy(file, zip)
                    zip.closeEntry()
                    done += runCatching { Files.size(file) }.getOrElse { 0L }
                    // The clamp absorbs files that grow after sizing; a total of at least 1 keeps
                    // the division defined.
                    onProgress((done.toDouble() / total).toFloat().coerceIn(0f, 1f))
                }
            }
            // Runs after use has closed the zip, so the archive is complete before it takes the
            // output name.
            Files.move(part, out, StandardCopyOption.REPLACE_EXISTING)
        } catch (t: Throwable) {
            // Отмена/ошибка — чистим .part.
            runCatching { Files.deleteIfExists(part) }
            // Rethrown so that cancellation and errors still reach the caller after cleanup.
            throw t
        }
    }
}
