package com.allavel.launcher.core.discord

import com.allavel.launcher.i18n.Language
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the Discord Rich Presence activity payload from a launched [PresenceGame].
 *
 * Every free-text field (instance name, server label, translated strings) goes through [text],
 * which strips control characters and clips it to [MAX] characters.
 *
 * `instance: false` marks the activity as a normal game session.
 */
internal object DiscordActivity {

    private const val MAX = 128

    fun playing(game: PresenceGame, showServer: Boolean, language: Language): JsonObject {
        // A blank instance name is dropped so the state never starts with the separator.
        // "Survival" with loader "Fabric" gives "Survival · Fabric", and a null loader leaves just
        // "Survival".
        val instance = listOfNotNull(game.instanceName.trim().ifEmpty { null }, game.loader)
            .joinToString(" · ")
        // The server is only shown when the caller allows it.
        val server = game.server.takeIf { showServer }

        return buildJsonObject {
            put("details", text(DiscordActivityStrings.playing.resolve(language, game.minecraftVersion)))
            put(
                "state",
                text(
                    when {
                        server != null -> DiscordActivityStrings.onServer.resolve(language, server)
                        instance.isNotEmpty() -> instance
                        else -> "Minecraft"
                    },
                ),
            )
            // Milliseconds become whole seconds, truncated, so 90_500 becomes 90.
            put("timestamps", buildJsonObject { put("start", game.startedAtMillis / 1000) })
            put(
                "assets",
                buildJsonObject {
                    put("large_image", "allavel")
                    // When the state holds the server label, the instance name moves to the hover
                    // text so it is still shown.
                    put("large_text", text(if (server != null && instance.isNotEmpty()) instance else "Allavel Launcher"))
                },
            )
            put("instance", false)
        }
    }

    fun idle(language: Language): JsonObject = buildJsonObject {
        put("details", text(DiscordActivityStrings.inLauncher.resolve(language)))
        put("state", text(DiscordActivityStrings.browsing.resolve(language)))
        put(
            "assets",
            buildJsonObject {
                put("large_image", "allavel")
                put("large_text", "Allavel Launcher")
            },
        )
        put("instance", false)
    }

    /** `host:port`, omitting a default 25565 port. */
    fun serverLabel(host: String, port: Int): String =
        if (port == 25565) host else "$host:$port"

    /** Strips control characters, clips to [MAX] characters and pads text shorter than two characters. */
    internal fun text(value: String): String {
        // Control characters are removed before trimming, so whitespace they sat between is
        // trimmed too. An input left empty comes out as two braille blanks.
        val clean = value.filterNot { it.isISOControl() }.trim()
        // The result never exceeds MAX. A 200-character value becomes 127 characters plus the
        // ellipsis, 128 in all.
        val clipped = if (clean.length > MAX) clean.take(MAX - 1) + "…" else clean
        // Pad very short text (e.g. "I" alone) with braille blanks up to two characters.
        return if (clipped.length < 2) clipped.padEnd(2, '\u2800') else clipped
    }
}
