package com.allavel.launcher.features.hosting.local

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.slf4j.LoggerFactory
import java.net.URI
import java.util.concurrent.CancellationException

class DiscordWebhook(
    private val http: HttpClient
) {

    private val log = LoggerFactory.getLogger(DiscordWebhook::class.java)

    /**
     * Sends a Discord message.
     *
     * @param url      The webhook URL.
     * @param text     The message text to send.
     *
     * For security: validates that the URL is a legitimate Discord webhook.
     * allowed_mentions is empty → Discord cannot notify anyone via the webhook.
     */
    suspend fun send(url: String, text: String): Boolean {
        // Checked outside the try, so a bad URL throws IllegalArgumentException instead of
        // returning false.
        require(isValidUrl(url)) { "Not a Discord webhook URL" }

        val payload = buildJsonObject {
            // Discord rejects content over 2000 characters; 1,900 leaves a margin.
            put("content", JsonPrimitive(text.take(MAX_LENGTH)))
            put("username", JsonPrimitive("Allavel Launcher"))
            // empty, so the payload cannot ping anyone
            put("allowed_mentions", buildJsonObject { put("parse", buildJsonArray { }) })
        }
        return try {
            val r = http.post(url) {
                contentType(ContentType.Application.Json)
                setBody(payload.toString())
            }
            
            if (!r.status.isSuccess()) {
                log.warn("Discord webhook {} answered HTTP {}", redact(url), r.status.value)
            }

            r.status.isSuccess()
        } catch (e: Exception) {
            // Coroutine cancellation must propagate; swallowing it would return false and hide the
            // cancel from the caller.
            if (e is CancellationException) throw e
            // the URL stays out of the log because it grants write access
            log.warn("Discord webhook {} failed: {}", redact(url), e.javaClass.simpleName)
            false
        }
    }

    companion object {
        private const val MAX_LENGTH = 1_900

        private val hosts = setOf("discord.com", "discordapp.com", "canary.discord.com", "ptb.discord.com")

        /** Is this a Discord webhook? https + Discord host + API path. */
        fun isValidUrl(url: String): Boolean {
            // Unparseable input yields false rather than an exception.
            val u = runCatching { URI(url.trim()) }.getOrNull() ?: return false
            if (u.scheme != "https") return false
            // A null host is also rejected here; matching is exact, so other subdomains fail.
            if (u.host?.lowercase() !in hosts) return false
            if (u.port != -1) return false                 // no custom port
            if (u.userInfo != null) return false           // no https://discord.com@evil/
            // rawPath keeps percent-encoding, so encoded characters cannot slip past the pattern.
            // Id is 5–25 digits, token 20–100 characters, one trailing slash allowed.
            return Regex("^/api/webhooks/\\d{5,25}/[A-Za-z0-9_-]{20,100}/?$").matches(u.rawPath ?: "")
                    && u.rawQuery == null                   // no query parameters
        }

        /**
         * Reduced form for logging: host, API path and at most the first four digits
         * of the webhook id; the token is dropped.
         */
        fun redact(url: String): String {
            // E.g. ".../api/webhooks/123456789/abc" logs as ".../api/webhooks/1234…/<redacted>";
            // non-https or other shapes become "<webhook>".
            val m = Regex("^(https://[^/]+/api/webhooks/)(\\d{0,4})").find(url)
                ?: return "<webhook>"
            return "${m.groupValues[1]}${m.groupValues[2]}…/<redacted>"
        }

        /**
         * Cleans the line with ServerLogParser, escapes Discord Markdown characters
         * and turns line breaks into spaces.
         */
        fun escape(text: String): String =
            ServerLogParser.clean(text)
                .replace(Regex("([\\\\*_~`|<>@#:\\[\\]()])"), "\\\\$1")
                .replace("\n", " ")
    }
}
