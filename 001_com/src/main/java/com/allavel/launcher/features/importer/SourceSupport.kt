package com.allavel.launcher.features.importer

import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

object SourceSupport {

    /** Sous-dossiers d'instances contenant le fichier marqueur. */
    fun instanceDirs(root: Path, marker: String, instancesDir: Path? = null): List<Path> {
        // La racine est elle-même une instance.
        if (Files.isRegularFile(root.resolve(marker))) return listOf(root)
        // With no usable instancesDir, the child folders of root are listed instead.
        val dir = instancesDir?.takeIf { Files.isDirectory(it) } ?: root
        if (!Files.isDirectory(dir)) return emptyList()
        // Lowercased names give a case-insensitive order, and `use` closes the directory stream.
        return Files.list(dir).use { s ->
            s.filter { Files.isRegularFile(it.resolve(marker)) }.sorted(compareBy<Path> { it.name.lowercase() }).toList()
        }
    }

    fun modCount(gameDir: Path): Int {
        val mods = gameDir.resolve("mods")
        if (!Files.isDirectory(mods)) return 0
        // Only direct children of mods count, and disabled jars (.jar.disabled) are included.
        return Files.list(mods).use { s -> s.filter { it.isModJar() }.count().toInt() }
    }

    /**
     * Version de loader prête à l'emploi du launcher : normalisée quand le loader
     * et la version de Minecraft sont connus, brute sinon.
     */
    fun loaderVersion(loader: LoaderType?, mc: String?, version: String?): String? {
        // A blank or whitespace-only version yields null even when loader and mc are known.
        val v = version?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (loader != null && mc != null) Mrpack.launcherLoaderVersion(loader, mc, v) else v
    }

    /** Chemin du PNG s'il existe. */
    fun pngOrNull(path: Path?): Path? = if (path != null && path.isRegularFile() && path.name.endsWith(".png", true)) path else null

    /** Java explicite d'une instance, validé comme exécutable (chemin ABSOLU). */
    fun existingJava(path: String?): Path? {
        val raw = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val p = runCatching { Paths.get(raw) }.getOrNull() ?: return null
        // Relative paths are rejected so the result never depends on the working directory.
        if (!p.isAbsolute) return null
        val candidates = if (Files.isDirectory(p)) {
            // For a directory, bin/javaw.exe is tried first, then java.exe, then java; the first
            // regular file wins.
            listOf("bin/javaw.exe", "bin/java.exe", "bin/java").map(p::resolve)
        } else {
            listOf(p)
        }
        return candidates.firstOrNull {
            it.isRegularFile() &&
                it.name.lowercase().removeSuffix(".exe") in setOf("java", "javaw")
        }
    }

    private fun Path.isModJar(): Boolean =
        isRegularFile() && (name.endsWith(".jar", true) || name.endsWith(".jar.disabled", true))
}
