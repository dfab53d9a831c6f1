package com.allavel.launcher.features.hosting.local

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import org.slf4j.LoggerFactory

/**
 * Posts lifecycle events to a Discord webhook.
 *
 * The URL is user-configured, so it is validated against the real webhook shape
 * before any request: https + a Discord host + `/api/webhooks/{id}/{token}`.
 * Request failures never surface an exception.
 */
internal class DiscordWebhook(private val http: HttpClient, private val base: String = DEFAULT_BASE) {

    private val log = LoggerFactory.getLogger(DiscordWebhook::class.java)

    /**
     * Posts [text]. Throws only for a URL that is not a Discord webhook; request
     * failures are logged and reported as `false`.
     * @return whether Discord answered 2xx.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun send(url: String, text: String): Boolean {
        // Checked outside the try, so an invalid URL throws IllegalArgumentException to the caller
        // instead of returning false.
        require(isValidUrl(url)) { "Not a Discord webhook URL" }
        val payload = buildJsonObject {
            // Truncated to 1,900 characters, below Discord's 2,000-character content limit.
            put("content", kotlinx.serialization.json.JsonPrimitive(text.take(MAX_MESSAGE_LENGTH)))
            put("username", kotlinx.serialization.json.JsonPrimitive("Allavel Launcher"))
            // Never let server content ping anyone through a webhook.
            put("allowed_mentions", buildJsonObject { put("parse", kotlinx.serialization.json.buildJsonArray { }) })
        }
        return try {
            // The webhook's path on the Discord host the settings name.
            val response = http.post(base + URI(url.trim()).rawPath) {
                contentType(ContentType.Application.Json)
                setBody(payload.toString())
            }
            if (!response.status.isSuccess()) {
                log.warn("Discord webhook {} answered HTTP {}", redact(url), response.status.value)
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates rather than being reported as a failed
            // post.
            if (e is CancellationException) throw e
            // Only the exception class is logged; its message is never written.
            log.warn("Discord webhook {} failed: {}", redact(url), e.javaClass.simpleName)
            false
        }
    }

    companion object {
        private const val MAX_MESSAGE_LENGTH = 1_900
        const val DEFAULT_BASE = "https://discord.com"

        private val ALLOWED_HOSTS = setOf(
            "discord.com",
            "discordapp.com",
            "canary.discord.com",
            "ptb.discord.com",
        )

        fun isValidUrl(url: String): Boolean {
            // A malformed URI throws; runCatching turns that into false.
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
            if (uri.scheme != "https") return false
            val host = uri.host?.lowercase() ?: return false
            if (host !in ALLOWED_HOSTS) return false
            // Explicit ports and user info are rejected, so requests use the default HTTPS port
            // with no embedded credentials.
            if (uri.port != -1 || uri.userInfo != null) return false
            // Raw path needs an id of 5–25 digits, a token of 20–100 URL-safe characters and an
            // optional trailing slash; any query string fails.
            return uri.rawPath?.matches(Regex("^/api/webhooks/\\d{5,25}/[A-Za-z0-9_-]{20,100}/?$")) == true &&
                uri.rawQuery == null
        }

        /** Keeps only the first digits of the id for logs; the token is a secret. */
        fun redact(url: String): String =
            Regex("^(https://[^/]+/api/webhooks/)(\\d{0,4})").find(url)
                ?.let { "${it.groupValues[1]}${it.groupValues[2]}…/<redacted>" }
                ?: "<webhook>"

        /** Escapes Discord markdown and mention characters in a cleaned log line
         *  and flattens newlines to spaces. */
        fun escape(text: String): String =
            ServerLogParser.clean(text)
                .replace(Regex("([\\\\*_~`|<>@#:\\[\\]()])"), "\\\\$1")
                .replace("\n", " ")
    }
}
