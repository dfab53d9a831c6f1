package com.allavel.launcher.game.launch

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.ResolvedLibrary
import java.nio.file.Files
import java.nio.file.Path

/**
 * The per-instance `natives/` folder content, extracted from the native jars in the
 * classpath.
 *
 * The folder is stamped with a key over the native jars' paths + sizes + mtimes and
 * exclude rules, so re-running over unchanged jars is a no-op. Any difference triggers
 * a full clean re-extract.
 */
object NativesFolder {
    const val STAMP = ".allavel-natives"

    /** Wipes [dir] and extracts every native jar's non-META-INF entries if the stamp is
     *  stale. Returns true when it actually extracted. */
    fun prepare(jars: List<ResolvedLibrary>, dir: Path): Boolean {
        val key = key(jars)
        // Checked before any deletion, so an up-to-date folder is left untouched.
        if (isCurrent(dir, key)) return false
        FileTrees.deleteRecursively(dir, deleteRoot = true)
        Files.createDirectories(dir)
        for (jar in jars) {
            // META-INF/ is always skipped on top of each jar's own prefixes; matching is by name
            // prefix.
            val excludes = jar.extractExclude + "META-INF/"
            Archives.extractZip(jar.file, dir) { name -> excludes.none { name.startsWith(it) } }
        }
        // The stamp records the extracted files themselves (name + size) so a
        // partly deleted folder fails the check even though its key still matches.
        val files = Files.walk(dir).use { s ->
            s.filter { Files.isRegularFile(it) && it.fileName.toString() != STAMP }
                .map { dir.relativize(it).toString().replace('\\', '/') + "\t" + Files.size(it) }
                .sorted().toList()
        }
        // The stamp is written last, after the wipe removed the old one, so an interrupted extract
        // leaves no stamp and the next run re-extracts.
        Files.writeString(dir.resolve(STAMP), (listOf(key) + files).joinToString("\n", postfix = "\n"))
        return true
    }

    fun key(jars: List<ResolvedLibrary>): String {
        val s = jars.joinToString("\n") { j ->
            val f = j.file.toAbsolutePath().normalize()
            // A missing or unreadable jar keys as -1 instead of throwing, so its later appearance
            // changes the key.
            val size = runCatching { Files.size(f) }.getOrDefault(-1L)
            val mtime = runCatching { Files.getLastModifiedTime(f).toMillis() }.getOrDefault(-1L)
            "${f}\t$size\t$mtime\t${j.extractExclude.joinToString(",")}"
        }
        // Changing the "v1 " prefix invalidates every existing stamp.
        return "v1 " + Hashing.sha256(s.toByteArray())
    }

    private fun isCurrent(dir: Path, key: String): Boolean {
        val lines = runCatching { Files.readAllLines(dir.resolve(STAMP)) }.getOrNull() ?: return false
        if (lines.firstOrNull() != key) return false
        return lines.drop(1).filter { it.isNotBlank() }.all { line ->
            val cols = line.split('\t')
            // A missing or non-numeric size column gives null, which never equals a real size, so
            // that line marks the folder stale.
            val size = cols.getOrNull(1)?.toLongOrNull()
            val f = dir.resolve(cols[0])
            Files.isRegularFile(f) && Files.size(f) == size
        }
    }
}
