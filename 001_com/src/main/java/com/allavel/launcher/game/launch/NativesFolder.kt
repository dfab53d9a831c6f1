package com.allavel.launcher.game.launch

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.ResolvedLibrary
import java.nio.file.Files
import java.nio.file.Path

/**
 * Prepares the folder that native library jars are extracted into before launch.
 *
 * A key over (absolute path, size, mtime, extract excludes) of each native jar is stored in a
 * stamp file inside the folder, followed by the relative path and size of every extracted file.
 * The folder is re-extracted (after clearing it) when the key differs or any listed file is
 * missing or has a different size. An in-place modification of a jar that keeps its size and
 * mtime is not detected.
 */
object NativesFolder {

    const val STAMP = ".allavel-natives"

    /** Returns true if it (re)extracted, false if the cache was current. */
    fun prepare(jars: List<ResolvedLibrary>, dir: Path): Boolean {
        val key = key(jars)
        if (isCurrent(dir, key)) return false

        // Cleared first so files from jars no longer in the list do not linger.
        FileTrees.deleteRecursively(dir, true)
        Files.createDirectories(dir)
        for (jar in jars) {
            // META-INF entries are never extracted, whatever the jar's own excludes say.
            val excludes = jar.extractExclude + "META-INF/"
            Archives.extractZip(jar.file, dir) { name ->
                excludes.none { name.startsWith(it) }
            }
        }

        // The stamp is left out of its own list. Separators are normalised to '/' and lines
        // sorted, so the listing does not depend on walk order or platform.
        val files = Files.walk(dir).use { s ->
            s.filter { Files.isRegularFile(it) && it.fileName.toString() != STAMP }
                .map { dir.relativize(it).toString().replace('\\', '/') + "\t" + Files.size(it) }
                .sorted()
                .toList()
        }
        Files.writeString(dir.resolve(STAMP), (listOf(key) + files).joinToString("\n", postfix = "\n"))
        return true
    }

    fun key(jars: List<ResolvedLibrary>): String {
        val text = jars.joinToString("\n") { j ->
            val f = j.file.toAbsolutePath().normalize()
            // A missing or unreadable jar gets -1 instead of failing, so the key still forms and
            // changes once the jar appears.
            val size = runCatching { Files.size(f) }.getOrDefault(-1L)
            val mtime = runCatching { Files.getLastModifiedTime(f).toMillis() }.getOrDefault(-1L)
            "$f\t$size\t$mtime\t${j.extractExclude.joinToString(",")}"
        }
        // Changing this prefix invalidates every existing stamp.
        return "v1 " + Hashing.sha256(text.toByteArray(Charsets.UTF_8))
    }

    private fun isCurrent(dir: Path, key: String): Boolean {
        val lines = runCatching { Files.readAllLines(dir.resolve(STAMP)) }.getOrNull() ?: return false
        if (lines.firstOrNull() != key) return false
        return lines.drop(1).filter { it.isNotBlank() }.all { line ->
            val parts = line.split('\t')
            // A line without a numeric size gives null, which never equals a real size, so it
            // forces re-extraction.
            val (name, size) = parts[0] to parts.getOrNull(1)?.toLongOrNull()
            val f = dir.resolve(name)
            Files.isRegularFile(f) && Files.size(f) == size
        }
    }
}
