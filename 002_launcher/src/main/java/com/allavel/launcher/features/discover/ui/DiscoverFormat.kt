package com.allavel.launcher.features.discover.ui

import java.time.Instant
import java.util.Locale

/**
 * Display helpers for the discover screens; none of them throw on unexpected input.
 */
internal object DiscoverFormat {

    /** Parses an ISO-8601 instant to epoch millis, or null. */
    fun epochMillis(iso: String?): Long? =
        iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** "sync-friendly" -> "Sync friendly". */
    fun tag(name: String): String =
        name.replace('-', ' ').replace('_', ' ').let { t ->
            t.replaceFirstChar { it.titlecase(Locale.ROOT) }
        }

    /**
     * Known loader ids get fixed brand casing; any other id falls back to tag(), so "fabric"
     * becomes "Fabric".
     */
    fun loader(name: String): String = when (name) {
        "neoforge" -> "NeoForge"
        "liteloader" -> "LiteLoader"
        "datapack" -> "Datapack"
        "optifine" -> "OptiFine"
        "minecraft" -> "Minecraft"
        else -> tag(name)
    }

    /**
     * Joins up to three versions explicitly; longer lists are shown as "first – last".
     */
    fun versionRange(versions: List<String>): String = when {
        // An empty list gives an empty string, not a dash.
        versions.isEmpty() -> ""
        versions.size <= 3 -> versions.joinToString(", ")
        else -> "${versions.first()} – ${versions.last()}"
    }
}
