package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Locates the world (the directory containing `level.dat`) inside a server or
 * save layout, and copies server worlds into singleplayer saves.
 */
object WorldLayouts {

    /** Root-level files that must not ride along when copying a world. */
    private val SKIP = setOf("session.lock")

    /**
     * Best-effort: find the world DIRECTORY (the one containing `level.dat`).
     * Checks `root/levelName`, then `root` itself, then first-level subdirs,
     * then second-level subdirs.
     */
    fun findWorld(root: Path, levelName: String = "world"): Path? {
        val configured = root.resolve(levelName)
        if (Files.isRegularFile(configured.resolve("level.dat"))) return configured
        if (Files.isRegularFile(root.resolve("level.dat"))) return root
        val instance = listDirs(root)
        // A *_nether/*_the_end sibling is a dimension dir, never chosen as the
        // world; the first qualifying dir in sorted order wins.
        instance.firstOrNull {
            Files.isRegularFile(it.resolve("level.dat")) && !isDimensionSibling(it)
        }?.let { return it }
        // Second-level dirs are searched only when no first-level dir qualifies. Returns null when
        // nothing does.
        return instance.flatMap { listDirs(it) }.firstOrNull {
            Files.isRegularFile(it.resolve("level.dat")) && !isDimensionSibling(it)
        }
    }

    /** A Minecraft nested-dimension folder — never a playable world root. */
    private fun isDimensionSibling(dir: Path): Boolean =
        dir.name.endsWith("_nether") || dir.name.endsWith("_the_end")

    /**
     * Sorting by name makes "first match" deterministic. A missing or non-directory path yields an
     * empty list.
     */
    private fun listDirs(dir: Path): List<Path> =
        if (Files.isDirectory(dir)) Files.list(dir).use { it.toList() }.filter { Files.isDirectory(it) }.sortedBy { it.name }
        else emptyList()

    /**
     * Promotion of a server world (found at [world]) to a singleplayer world at
     * [target]: the world plus its `<worldName>_nether/` and
     * `<worldName>_the_end/` sibling dimensions, copied as DIM-1/DIM1.
     */
    fun toSingleplayer(world: Path, target: Path) {
        // The whole tree is copied first, so dimension dirs already inside the world take
        // precedence.
        copyWorld(world, target)
        // A world with no parent has no sibling dimensions to merge.
        val parent = world.parent ?: return
        for ((sibling, dim) in listOf("_nether" to "DIM-1", "_the_end" to "DIM1")) {
            // For world "survival", this reads parent/survival_nether/DIM-1 and writes it to
            // target/DIM-1.
            val srcDim = parent.resolve(world.name + sibling).resolve(dim)
            // Fill gaps only — never overwrite a dimension the whole-tree copy
            // already brought over.
            if (Files.isDirectory(srcDim) && !Files.isDirectory(target.resolve(dim))) {
                FileTrees.copyRecursively(srcDim, target.resolve(dim))
            }
        }
    }

    /** Copy a discovered/exported world tree into [target], dropping lock files. */
    fun copyWorld(world: Path, target: Path) {
        FileTrees.copyRecursively(world, target)
        // Only top-level lock files are removed from the copy.
        SKIP.forEach { Files.deleteIfExists(target.resolve(it)) }
    }

    /** A sanitized, unused directory name under [saves], suffixed " (n)" on collision. */
    fun freeName(saves: Path, name: String): Path {
        // "My:World. " becomes "My_World": ':' is replaced, then spaces and trailing dots are
        // trimmed. A blank result falls back to "World".
        val base = name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().trimEnd('.').take(60).ifEmpty { "World" }
        var candidate = saves.resolve(base); var n = 2
        // Suffixes start at 2: "World", "World (2)", "World (3)".
        while (Files.exists(candidate)) { candidate = saves.resolve("$base ($n)"); n++ }
        return candidate
    }
}
