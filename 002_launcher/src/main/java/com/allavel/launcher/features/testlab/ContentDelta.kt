package com.allavel.launcher.features.testlab

import com.allavel.launcher.content.ContentFile
import java.nio.file.Path
import java.util.Locale

/**
 * Что изменилось в содержимом между двумя снимками. `removed` — исчезнувшие файлы; `written` —
 * относительный путь (под `gameDir`, прямые слэши) -> SHA1 нового содержимого: новый файл или тот же
 * путь с новым контентом.
 */
data class ContentDelta(val removed: Set<String>, val written: Map<String, String>) {
    /**
     * Never double-counts: removed holds only paths absent from after, while every written path is
     * in after.
     */
    val size get() = removed.size + written.size

    companion object {
        /** Дельта между двумя снимками из [snapshot]. */
        fun between(before: Map<String, String>, after: Map<String, String>): ContentDelta =
            ContentDelta(
                removed = before.keys - after.keys,
                written = after.filter { (rel, hash) -> before[rel] != hash },
            )

        /** Снимок: относительный путь под `gameDir` -> SHA1 в нижнем регистре; файлы без SHA1 пропускаются. */
        fun snapshot(gameDir: Path, files: List<ContentFile>): Map<String, String> = buildMap {
            files.forEach { file ->
                val hash = file.sha1 ?: return@forEach
                // Backslashes become slashes so one file yields the same key on every OS.
                val rel = gameDir.relativize(file.path).toString().replace('\\', '/')
                // ROOT keeps lowercasing locale-independent, so equal hashes in different case
                // compare equal.
                put(rel, hash.lowercase(java.util.Locale.ROOT))
            }
        }
    }
}
