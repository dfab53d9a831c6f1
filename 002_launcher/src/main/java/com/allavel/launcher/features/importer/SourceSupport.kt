package com.allavel.launcher.features.importer

import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Free-standing helpers for import sources: instance discovery, mod counting, and file probing.
 */
internal object SourceSupport {

    /**
     * Resolves the instance directories to import from a user-picked [root].
     *
     * A [root] that itself carries [marker] is one instance. Otherwise the immediate entries of
     * [instancesDir] (when it is an existing directory) or else of [root] that carry [marker] are
     * the instances, sorted case-insensitively by name.
     */
    fun instanceDirs(root: Path, marker: String, instancesDir: Path? = null): List<Path> {
        // A root that is itself an instance wins even when instancesDir is given.
        if (root.resolve(marker).isRegularFile()) return listOf(root)
        // A null or non-directory instancesDir falls back to root, so both layouts are scanned the
        // same way.
        val parent = instancesDir?.takeIf { it.isDirectory() } ?: root
        if (!parent.isDirectory()) return emptyList()
        // Files.list holds an open directory handle until closed, hence use; only direct children
        // are checked.
        return Files.list(parent).use { stream ->
            stream.filter { it.resolve(marker).isRegularFile() }
                .sorted(compareBy<Path> { it.name.lowercase() })
                .toList()
        }
    }

    /** Counts `*.jar` / `*.jar.disabled` entries under `<gameDir>/mods`. */
    fun modCount(gameDir: Path): Int {
        val mods = gameDir.resolve("mods")
        // A missing mods folder counts as zero instead of letting Files.list throw.
        if (!mods.isDirectory()) return 0
        return Files.list(mods).use { stream ->
            stream.filter { entry ->
                entry.isRegularFile() && (
                    entry.name.endsWith(".jar", ignoreCase = true) ||
                        entry.name.endsWith(".jar.disabled", ignoreCase = true)
                    )
            }.count().toInt()
        }
    }

    /**
     * The trimmed, non-blank [version]; mapped to the launcher's loader version format when both
     * [loader] and [mc] are known.
     */
    fun loaderVersion(loader: LoaderType?, mc: String?, version: String?): String? =
        version?.trim()?.takeIf { it.isNotEmpty() }?.let { v ->
            if (loader != null && mc != null) Mrpack.launcherLoaderVersion(loader, mc, v) else v
        }

    /** [path] if it is an existing regular `.png` file, else null. */
    fun pngOrNull(path: Path?): Path? =
        path?.takeIf { it.isRegularFile() && it.name.endsWith(".png", ignoreCase = true) }

    /**
     * Returns [path] only if it points at a java executable — a regular file whose name is
     * `java` / `javaw` (with or without `.exe`), or, given a JVM-home directory, its
     * `bin/java(w).exe` / `bin/java` launcher. Relative or unparsable paths and everything else
     * yield null.
     */
    fun existingJava(path: String?): Path? {
        // Paths.get throws on malformed strings, so that case becomes null along with blank and
        // relative input.
        val p = path?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { Paths.get(it) }.getOrNull() }
            ?.takeIf { it.isAbsolute } ?: return null
        // Order sets preference: javaw.exe is returned over java.exe, and either over a bare
        // bin/java, when several exist.
        val candidates = if (p.isDirectory()) listOf("bin/javaw.exe", "bin/java.exe", "bin/java").map(p::resolve) else listOf(p)
        return candidates.firstOrNull { cand ->
            cand.isRegularFile() && cand.name.lowercase().removeSuffix(".exe") in setOf("java", "javaw")
        }
    }
}
