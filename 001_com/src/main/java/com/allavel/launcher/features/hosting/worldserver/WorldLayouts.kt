package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

object WorldLayouts {

    /** Files a copied world must not keep. */
    private val SKIP = setOf("session.lock")

    /** The world folder under [root]: `<root>/<levelName>`, [root] itself, or the first
     *  directory one or two levels down that holds a `level.dat`. */
    fun findWorld(root: Path, levelName: String = "world"): Path? {
        val direct = root.resolve(levelName)
        // The named child wins over [root] itself, so a directory that qualifies both ways
        // resolves to `<root>/<levelName>`.
        if (direct.resolve("level.dat").isRegularFile()) return direct

        if (root.resolve("level.dat").isRegularFile()) return root

        val firstLevel = listDirs(root)
        // listDirs sorts by name, so the pick is stable when several folders qualify.
        firstLevel.firstOrNull { it.resolve("level.dat").isRegularFile() && !it.isDimensionSibling() }
            ?.let { return it }

        // A dimension folder carrying its own level.dat can masquerade as the level root.
        return firstLevel.flatMap(::listDirs)
            .firstOrNull { it.resolve("level.dat").isRegularFile() && !it.isDimensionSibling() }
    }

    /** `<level>_nether` / `<level>_the_end` - never the level root, whatever stray file
     *  they carry. */
    private fun Path.isDimensionSibling() =
        name.endsWith("_nether") || name.endsWith("_the_end")

    /** Subdirectories of [dir], sorted by name; a missing directory contains nothing. */
    private fun listDirs(dir: Path): List<Path> {
        if (!dir.isDirectory()) return emptyList()
        // The stream holds an open directory handle, hence `use`.
        return Files.list(dir).use { it.toList() }.filter { it.isDirectory() }.sortedBy { it.name }
    }

    /** Plus the overworld-nested dims (`<level>_nether/DIM-1`, `<level>_the_end/DIM1`)
     *  copied into [target], where the Nether and The End live. */
    fun toSingleplayer(world: Path, target: Path) {
        copyWorld(world, target)
        // A root path has no parent, so no sibling dimensions are looked for.
        val parent = world.parent ?: return
        listOf("_nether" to "DIM-1", "_the_end" to "DIM1").forEach { (suffix, dim) ->
            val src = parent.resolve(world.name + suffix).resolve(dim)
            // A DIM folder the copied world already has is kept, not overwritten by the sibling's.
            if (src.isDirectory() && !target.resolve(dim).isDirectory())
                FileTrees.copyRecursively(src, target.resolve(dim))
        }
    }

    /** Copy a world, skipping [SKIP]. */
    fun copyWorld(world: Path, target: Path) {
        FileTrees.copyRecursively(world, target)
        // Deleted after the copy, so the lock never survives in [target].
        SKIP.forEach { target.resolve(it).deleteIfExists() }
    }

    /** A fresh `<saves>/<safe-name>` directory (suffixed on collision). */
    fun freeName(saves: Path, name: String): Path {
        val safe = name.replace(Regex("""[\\/:*?"<>|\x00-\x1F]"""), "_")
            .trim().trimEnd('.').take(60).ifEmpty { "World" }
        var target = saves.resolve(safe)
        var n = 2
        // Collisions yield `World (2)`, `World (3)`, and so on.
        while (target.exists()) target = saves.resolve("$safe (${n++})")
        return target
    }
}
