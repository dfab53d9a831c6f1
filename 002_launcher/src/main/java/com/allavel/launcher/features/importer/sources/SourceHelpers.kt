package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.game.official.DetectionEnvironment
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

private const val MIN_TIME: Long = 1_230_768_000_000L // 2009-01-01T00:00:00Z

/** Resolves `%APPDATA%` (Windows) with a home-relative fallback. */
internal fun appData(e: DetectionEnvironment): Path =
    e.env("APPDATA").takeIf { !it.isNullOrBlank() }?.let(Paths::get) ?: e.home.resolve("AppData/Roaming")

internal fun xdgData(e: DetectionEnvironment): Path =
    e.env("XDG_DATA_HOME").takeIf { !it.isNullOrBlank() }?.let(Paths::get) ?: e.home.resolve(".local/share")

/**
 * Links are refused even if they point at a regular file. A size lookup that throws counts as
 * unreadable.
 */
internal fun readableFile(path: Path, maxBytes: Long = 16 * 1_048_576L): Boolean =
    Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
        !FileLinks.isLink(path) &&
        runCatching { Files.size(path) <= maxBytes }.getOrDefault(false)

/** Tolerant timestamp parsing; bogus/out-of-range values yield null. */
internal fun parseTime(text: String?): Long? {
    val t = text?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
    // The first parse that succeeds wins, and a value without an offset is read as UTC.
    val ms = runCatching { Instant.parse(t).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        ?: return null
    // Both bounds are exclusive: MIN_TIME itself is rejected, as is anything more than one day
    // (86,400,000 ms) past the current clock.
    return if (ms > MIN_TIME && ms < System.currentTimeMillis() + 86_400_000L) ms else null
}

/** A real directory, not a link to one. */
internal fun Path.isDir(): Boolean = Files.isDirectory(this, LinkOption.NOFOLLOW_LINKS)

/** The usual `.minecraft` folder of this OS. */
internal fun minecraftDirs(e: DetectionEnvironment): List<Path> = listOf(
    when (e.os) {
        OsFamily.WINDOWS -> appData(e).resolve(".minecraft")
        OsFamily.MACOS -> e.home.resolve("Library/Application Support/minecraft")
        OsFamily.LINUX -> e.home.resolve(".minecraft")
    },
)

/** What a player made or chose in a shared `.minecraft` folder; the launcher's own files stay behind. */
internal val MINECRAFT_USER_CONTENT: Set<String> = setOf(
    "saves", "resourcepacks", "shaderpacks", "screenshots", "config", "mods",
    "options.txt", "optionsof.txt", "optionsshaders.txt", "servers.dat",
)

/** A launcher's loader name ("fabric", "Forge", …) as a [LoaderType]; null when it names none of them. */
internal fun loaderByName(name: String?): LoaderType? = name?.trim()?.let { LoaderType.byId(it) }
