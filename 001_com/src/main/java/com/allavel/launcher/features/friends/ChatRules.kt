/*
 * ChatRules holds stateless rules for friend chat: poll delays, text sanitizing and length checks,
 * link detection, merging fetched messages into a bounded conversation, notification decisions and
 * previews, and JSON request bodies. clean is the shared step, since sendable, preview, textBody
 * and both setup bodies all pass text through it, so changing it changes what is checked, shown
 * and sent. Nothing is stored between calls.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.i18n.UiText
import java.net.URI
import java.text.Normalizer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ChatRules {
    const val MAX_CHARS = 1000
    const val KEEP_PER_CONVERSATION = 300

    // Adaptive polling delays.
    const val CHAT_MS = 10_000L
    const val CHAT_IDLE_MAX_MS = 30_000L
    const val PANEL_MS = 30_000L
    const val BACKGROUND_MS = 120_000L
    const val ERROR_MAX_MS = 300_000L

    /**
     * In CHAT mode two quiet polls give 10000 × 1.5 × 1.5 = 22500 ms, and three give 33750, capped
     * to 30000. Negative idlePolls count as zero.
     */
    fun delayMs(mode: ChatPollMode, idlePolls: Int, errors: Int): Long {
        val base = when (mode) {
            ChatPollMode.CHAT -> {
                // 10 s, then +50 % per quiet poll, capped at 30 s.
                var grown = CHAT_MS.toDouble()
                repeat(idlePolls.coerceIn(0, 10)) { grown *= 1.5 }
                grown.toLong().coerceAtMost(CHAT_IDLE_MAX_MS)
            }
            ChatPollMode.PANEL -> PANEL_MS
            ChatPollMode.BACKGROUND -> BACKGROUND_MS
        }
        if (errors <= 0) return base
        // Each error doubles the delay. For example, PANEL with 2 errors gives 30000 shl 2 =
        // 120000, and with 4 errors 480000 is capped to 300000. Limiting the shift to 8 keeps even
        // BACKGROUND (120000 shl 8) far from Long overflow.
        val backed = base shl errors.coerceAtMost(8)
        return backed.coerceAtMost(ERROR_MAX_MS).coerceAtLeast(base)
    }

    // Normalizes to NFC, drops lone surrogates, unifies line breaks and strips control characters.
    fun clean(input: String, multiline: Boolean = true): String {
        val nfc = Normalizer.normalize(input, Normalizer.Form.NFC)
        val scalars = buildString {
            var i = 0
            while (i < nfc.length) {
                val ch = nfc[i]
                // A high surrogate followed by a low one is copied as one pair, and any surrogate
                // half without its partner is skipped.
                if (ch.isHighSurrogate() && i + 1 < nfc.length && nfc[i + 1].isLowSurrogate()) {
                    append(ch)
                    append(nfc[i + 1])
                    i += 2
                } else if (ch.isSurrogate()) {
                    i++
                } else {
                    append(ch)
                    i++
                }
            }
        }
        // Line breaks and tabs are converted before the control-character strip, because \r and \t
        // are themselves Cc and would otherwise vanish instead of becoming a newline or a space.
        // In single-line mode newlines turn into spaces before that strip.
        var text = scalars
            .replace(Regex("\r\n?|[\u2028\u2029]"), "\n")
            .replace('\t', ' ')
            .let { if (multiline) it else it.replace('\n', ' ') }
            // Keep line breaks and the zero-width joiner used in emoji
            // sequences; every other control/format character is removed.
            .replace(CONTROL_OR_FORMAT) { match ->
                if (match.value == "\n" || match.value == "\u200D") match.value else ""
            }
        if (multiline) {
            // Trailing spaces are removed from each line, and runs of three or more newlines
            // become a single blank line.
            text = text.split('\n').joinToString("\n") { it.trimEnd() }
            text = text.replace(Regex("\n{3,}"), "\n\n")
        }
        return text.trim()
    }

    private val CONTROL_OR_FORMAT = Regex("[\\p{Cc}\\p{Cf}]")

    // Counts Unicode code points, not UTF-16 units.
    fun codePoints(s: String): Int = s.codePointCount(0, s.length)

    fun sendable(text: String): Boolean {
        val clean = clean(text)
        // Length is measured on the cleaned text in code points, so an emoji written as a
        // surrogate pair counts once against MAX_CHARS.
        return clean.isNotEmpty() && codePoints(clean) <= MAX_CHARS
    }

    /**
     * start and end are UTF-16 indexes into the text given to links, with end exclusive, and url
     * is the address to open.
     */
    data class LinkSpan(val start: Int, val end: Int, val url: String)

    private val LINK = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"']+""")

    // A `www.` match gets an https prefix for opening; the range still covers
    // the matched text.
    fun links(text: String): List<LinkSpan> =
        LINK.findAll(text).mapNotNull { match ->
            val raw = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}')
            if (raw.length < 8) return@mapNotNull null
            val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
            val uri = runCatching { URI(url) }.getOrNull() ?: return@mapNotNull null
            val scheme = uri.scheme?.lowercase()
            /**
             * Only http or https URLs with a non-blank host and no user-info part are kept.
             */
            if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
                return@mapNotNull null
            }
            /**
             * The end uses the trimmed length, so stripped punctuation such as a closing
             * parenthesis stays outside the span.
             */
            LinkSpan(match.range.first, match.range.first + raw.length, url)
        }.toList()

    // Deduplicates by id (the later copy wins), sorts and keeps the newest
    // KEEP_PER_CONVERSATION messages.
    fun merge(current: List<FriendMessage>, incoming: List<FriendMessage>): List<FriendMessage> =
        (current + incoming)
            .associateBy { it.id }
            .values
            .sortedBy { it.createdAt }
            .takeLast(KEEP_PER_CONVERSATION)

    /**
     * Returns the other participant's id: the recipient if the message was sent by me, otherwise
     * the sender.
     */
    fun otherOf(message: FriendMessage, me: String): String =
        if (message.from == me) message.to else message.from

    // Notifies only for incoming messages when enabled, not muted and not
    // from the currently open chat.
    fun notify(
        message: FriendMessage,
        me: String,
        prefs: FriendPrefs?,
        settings: LauncherSettings,
        openChat: String?,
    ): Boolean =
        message.from != me &&
            settings.friendMessageNotifications &&
            prefs?.muted != true &&
            openChat != message.from

    // Notification text: the sender and a preview bounded to 80 code points.
    fun preview(message: FriendMessage, name: String): UiText = when (message.kind) {
        "setup_offer" -> UiText.of(
            FriendsStrings.setupOfferIn,
            name,
            message.text.ifBlank { message.shareCode.orEmpty() },
        )
        "setup_request" -> UiText.of(FriendsStrings.setupRequestIn, name)
        else -> {
            val body = clean(message.text, multiline = false)
            // Truncation counts code points and cuts via offsetByCodePoints, so a pair is never
            // split. A 100-code-point body shows its first 80 plus an ellipsis.
            val shown = if (codePoints(body) > 80) {
                body.take(body.offsetByCodePoints(0, 80)) + "\u2026"
            } else {
                body
            }
            UiText.of(FriendsStrings.newMessage, name, shown)
        }
    }

    // Request bodies for text messages and setup frames.
    fun textBody(text: String): JsonObject = buildJsonObject { put("text", clean(text)) }

    fun setupRequestBody(instance: String?): JsonObject = buildJsonObject {
        put("kind", "setup_request")
        // The instance is cleaned as one line, cut to 64 characters, and left out of the body when
        // empty.
        val value = clean(instance.orEmpty(), multiline = false).take(64)
        if (value.isNotEmpty()) put("instance", value)
    }

    fun setupOfferBody(shareCode: String, instance: String?): JsonObject = buildJsonObject {
        put("kind", "setup_offer")
        // Unlike the instance, the share code is sent exactly as passed, without cleaning.
        put("share_code", shareCode)
        val value = clean(instance.orEmpty(), multiline = false).take(64)
        if (value.isNotEmpty()) put("instance", value)
    }
}
