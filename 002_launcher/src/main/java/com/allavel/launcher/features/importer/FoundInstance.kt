package com.allavel.launcher.features.importer

import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path

/**
 * One instance found in another launcher, normalised to a common shape.
 *
 * `gameDir` is the directory copied on import; `source` is only the file
 * the detector read the instance data from.
 *
 * `include` carries an explicit selection of what to copy out of
 * `gameDir`. `null` means everything. Non-null lists the top-level entries
 * to bring across; anything outside the list stays out.
 */
data class FoundInstance(
    val launcher: ExternalLauncher,
    val name: String,
    val gameDir: Path,
    val minecraftVersion: String?,
    val loader: LoaderType?,
    /** The loader id exactly as the launcher recorded it, so the UI can name
     *  a loader that isn't a [LoaderType]. */
    val loaderName: String?,
    val loaderVersion: String?,
    val modCount: Int,
    /** Per-instance memory and JVM arguments from the source launcher, when it had any. */
    val minMemoryMb: Int? = null,
    val maxMemoryMb: Int? = null,
    val jvmArgs: String? = null,
    val icon: Path? = null,
    /** The file the detector read this from. */
    val source: Path,
    /** Which entry of [source] this instance is, for sources that pack many
     *  profiles into one file. `null` means `source` is the whole instance. */
    val entry: String? = null,
    /** Explicit selection of `gameDir` top-level entries to copy; `null`
     *  copies the whole directory. See the class doc. */
    val include: Set<String>? = null,
    /** Files outside `gameDir` to bring along (see [ExtraFile]). Empty when
     *  everything lives under `gameDir`. */
    val extraFiles: List<ExtraFile> = emptyList(),
    /** Total play time in seconds, when the source launcher records it. */
    val playtimeSeconds: Long? = null,
    /** When the instance was last played, as the source launcher recorded it.
     *  Null when never played, or not recorded. */
    val lastPlayedAt: Long? = null,
) {
    /** Identity used by "already imported" tracking: the source launcher, the
     *  source file and, for multi-entry sources, which entry. */
    val key: String get() = "${launcher.name}:${source.toAbsolutePath().normalize()}#${entry.orEmpty()}"

    /**
     * What is actually *copied*: the game dir plus the instance's own
     * [entry] / selection, but not the launcher name, so instances pulling
     * the same files share one key. [key] above keeps the launcher.
     */
    val contentKey: String
        get() {
            // Absolute and normalised, so different spellings of one directory (for example
            // "a/../b" and "b") give the same id.
            val gameDirId = gameDir.toAbsolutePath().normalize().toString()
            // Sorted so the key doesn't depend on set order. A null selection prints as "null" and
            // an empty one as "[]", so "copy everything" and "copy nothing" never share a key.
            val selection = include?.sorted()
            // Extra files change the copied content too, so they are part of the key.
            val extras = extraFiles.map { it.source }
            // For example "/games/pack#main#[mods, saves]#[]".
            return "$gameDirId#${entry.orEmpty()}#$selection#$extras"
        }

    /** Why this can't be imported, or null when it can. */
    val problem: UiText?
        get() = when {
            // Checks run in order and only the first failure is reported. A blank version is
            // caught here, so the safety check below only sees non-blank ids.
            minecraftVersion.isNullOrBlank() -> UiText.of(ImporterStrings.noVersion)
            // The id is capped at 80 characters in the message.
            !ModpackPlan.isSafeVersionId(minecraftVersion) ->
                UiText.of(ImporterStrings.badVersion, minecraftVersion.orEmpty().take(80))
            // "?" stands in when the launcher recorded no loader id.
            loader == null -> UiText.of(ImporterStrings.unknownLoader, loaderName ?: "?")
            // A non-vanilla loader needs a loader version to be installed.
            loader != LoaderType.VANILLA && loaderVersion.isNullOrBlank() ->
                UiText.of(ImporterStrings.noLoaderVersion, loader.displayName)
            // The loader version gets the same safety check as the game version.
            loaderVersion != null && loader != LoaderType.VANILLA && !ModpackPlan.isSafeVersionId(loaderVersion) ->
                UiText.of(ImporterStrings.badVersion, loaderVersion.take(80))
            // Never copy from a game dir that isn't a real directory or is a link.
            !Files.isDirectory(gameDir) -> UiText.of(ImporterStrings.noGameDir, gameDir.toString())
            // Files.isDirectory follows links, so a link to a directory passes the check above.
            // That is why links need their own check.
            FileLinks.isLink(gameDir) ->
                UiText.of(ImporterStrings.linkedGameDir, gameDir.toString())
            else -> null
        }
}
