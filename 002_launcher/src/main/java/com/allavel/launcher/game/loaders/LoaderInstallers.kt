/*
 * Both helpers stage content in a sibling temp file, then let AtomicFiles.replace move it onto the
 * target.
 */
package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.storage.AtomicFiles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Writes a file atomically through a sibling temp file. */
internal fun writeAtomically(target: Path, text: String) {
    Files.createDirectories(target.parent)
    // For target mods.json the staging file is mods.json.tmp beside it.
    val tmp = target.resolveSibling("${target.fileName}.tmp")
    Files.writeString(tmp, text)
    AtomicFiles.replace(tmp, target)
}

/** Copies a file atomically. */
internal fun copyAtomically(source: Path, target: Path) {
    Files.createDirectories(target.parent)
    val tmp = target.resolveSibling("${target.fileName}.tmp")
    // REPLACE_EXISTING overwrites a stale temp file left by an earlier attempt.
    Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING)
    AtomicFiles.replace(tmp, target)
}
