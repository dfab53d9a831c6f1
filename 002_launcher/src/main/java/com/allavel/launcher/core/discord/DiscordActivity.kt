package com.allavel.launcher.core.discord

import com.allavel.launcher.i18n.Language
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Maps an in-game [PresenceGame] onto the Discord activity shape (`details`,
 *  `state`, `timestamps.start`, `assets.large_image`/`large_text`, `instance`).
 *
 *  The labels are translatable [Tr]s, resolved at build time against the
 *  caller's [language]; Discord only receives the finished text. The instance
 *  name is user-chosen content and is never translated. */
object DiscordActivity {

    /** Upper bound on the length of each text field. */
    private const val MAX = 128

    fun playing(game: PresenceGame, showServer: Boolean, language: Language): JsonObject {
        // A blank or whitespace-only name is dropped, so " Survival " with loader "Fabric" gives
        // "Survival · Fabric", and neither present gives "".
        val instance = listOfNotNull(game.instanceName.trim().takeIf { it.isNotEmpty() }, game.loader)
            .joinToString(" · ")
        // With the server hidden, `state` falls back to the instance label.
        val server = game.server?.takeIf { showServer }
        return buildJsonObject {
            put("details", text(DiscordActivityStrings.playing.resolve(language, game.minecraftVersion)))
            put("state", text(server?.let { DiscordActivityStrings.onServer.resolve(language, it) }
                ?: instance.ifEmpty { "Minecraft" }))
            // The start time goes out in whole seconds: 1_700_000_000_987 ms becomes
            // 1_700_000_000.
            putJsonObject("timestamps") { put("start", game.startedAtMillis / 1000) }
            putJsonObject("assets") {
                put("large_image", DiscordConfig.LARGE_IMAGE)
                // The instance moves to the hover text only when the server has taken `state`, so
                // it is never shown twice.
                put("large_text", text(if (server != null && instance.isNotEmpty()) instance else "Allavel Launcher"))
            }
            put("instance", false)
        }
    }

    /** Neutral presence while idle in the launcher. */
    fun idle(language: Language): JsonObject = buildJsonObject {
        put("details", text(DiscordActivityStrings.inLauncher.resolve(language)))
        put("state", text(DiscordActivityStrings.browsing.resolve(language)))
        putJsonObject("assets") {
            put("large_image", DiscordConfig.LARGE_IMAGE)
            put("large_text", "Allavel Launcher")
        }
        put("instance", false)
    }

    /** "mc.hypixel.net" or "mc.hypixel.net:25500" — domain only on the default port. */
    fun serverLabel(host: String, port: Int): String =
        if (port == 25565) host else "$host:$port"

    /** Strips control characters, bounds to [MAX] with an ellipsis, and pads
     *  to at least 2 chars with a blank braille pattern. */
    internal fun text(value: String): String {
        val clean = value.filterNot { it.isISOControl() }.trim()
        // A 200-char value becomes its first 127 chars plus "…", exactly 128.
        val clipped = if (clean.length > MAX) clean.take(MAX - 1) + "…" else clean
        // "" becomes two U+2800 chars, and "A" becomes "A" plus one.
        return if (clipped.length < 2) clipped.padEnd(2, '\u2800') else clipped
    }
}
