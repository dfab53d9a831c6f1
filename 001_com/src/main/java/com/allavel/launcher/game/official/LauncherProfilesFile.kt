package com.allavel.launcher.game.official

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * IO around the official `launcher_profiles.json`: reading, locating the
 * authoritative file variant, and an atomic update that preserves the
 * original line separator and keeps exactly one backup.
 */
class LauncherProfilesFile(val file: Path) {

    /**
     * Reads the document. Returns `null` when the file does not exist.
     * Content that is not a JSON object becomes [UserFacingException];
     * the raw file is never touched in that case.
     */
    fun read(): JsonObject? {
        if (!Files.isRegularFile(file)) return null
        // The mark is stripped first because the strict parser does not accept it.
        val text = Files.readString(file).removePrefix("\uFEFF") // byte order mark
        // A valid JSON array or primitive fails the cast and is reported the same way as a syntax
        // error.
        val parsed = runCatching { parser.parseToJsonElement(text) as JsonObject }
        parsed.exceptionOrNull()?.let { cause ->
            throw UserFacingException(UiText.of(ProfilesStrings.unreadable, file.toString()), cause)
        }
        return parsed.getOrNull()
    }

    /**
     * Transforms the document and writes it back atomically. Returns
     * whether anything actually changed; when it did, the previous content
     * is backed up once to [BACKUP_SUFFIX] and the original line
     * separator is preserved.
     */
    fun update(transform: (JsonObject) -> JsonObject): Boolean {
        val fileExisted = Files.isRegularFile(file)
        val original = read()
        val base = original ?: LauncherProfiles.emptyRoot()
        val updated = transform(base)
        // Comparison is structural, so an unchanged document skips both the write and the backup.
        // A missing file is always written, even when transform returns the empty root unchanged.
        if (original != null && updated == original) return false

        // Preserve CRLF if the file already uses it; otherwise the
        // platform default is used.
        val lineSeparator = if (fileExisted) {
            // A single CRLF anywhere makes the whole output CRLF.
            if (Files.readString(file).contains("\r\n")) "\r\n" else System.lineSeparator()
        } else {
            System.lineSeparator()
        }

        Files.createDirectories(file.parent)
        if (fileExisted && !Files.exists(backup)) {
            // Only the first backup is kept; later updates never overwrite it.
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES)
        }

        // The temp file sits in the target's directory, so the move stays on one file system where
        // an atomic replace is possible.
        val tmp = file.resolveSibling(".${file.fileName}.allavel-tmp")
        Files.writeString(tmp, LauncherJsonPrinter.print(updated, lineSeparator))
        try {
            Files.move(
                tmp, file,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (atomicUnsupported: AtomicMoveNotSupportedException) {
            // The fallback still replaces the file, only without the atomic guarantee.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
        return true
    }

    /** The single backup next to the file. */
    val backup: Path get() = file.resolveSibling(file.fileName.toString() + BACKUP_SUFFIX)

    companion object {
        const val DEFAULT = "launcher_profiles.json"
        const val MICROSOFT_STORE = "launcher_profiles_microsoft_store.json"
        const val BACKUP_SUFFIX = ".allavel-backup"

        /**
         * Picks the existing profiles file; if both variants exist, the
         * most recently modified one is authoritative. Falls back to
         * [DEFAULT] when neither exists.
         */
        fun choose(minecraftDir: Path): Path {
            val candidates = listOf(DEFAULT, MICROSOFT_STORE)
                .map { minecraftDir.resolve(it) }
                .filter { Files.isRegularFile(it) }
            // On equal modification times the first candidate, DEFAULT, wins.
            return candidates.maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
                ?: minecraftDir.resolve(DEFAULT)
        }

        private val parser = Json { isLenient = false }
    }
}
