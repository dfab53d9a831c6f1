package com.allavel.launcher.features.safety

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.features.friends.ChatRules
import com.allavel.launcher.i18n.Language
import java.text.Normalizer

/**
 * Decides, on-device, whether a friend's message should be hidden: one that carries a link, or
 * one that leans on swear words. The rules are plain, dependency-free string matching.
 */
object MessageFilter {

    /**
     * Compose state, so composables that read links or profanity recompose when publish changes
     * them. Both start false, so nothing is hidden until publish is called.
     */
    var links by mutableStateOf(false)
        private set
    var profanity by mutableStateOf(false)
        private set

    /** Sets both filter switches. */
    fun publish(links: Boolean, profanity: Boolean) {
        this.links = links
        this.profanity = profanity
    }

    // A bare host written without a scheme ("scam.io/pay", "bit.ly/abc") counts as a link too.
    private val BARE_DOMAIN = Regex(
        "(?i)(?<![\\p{L}\\p{N}@.])[a-z0-9-]{2,63}\\.(?:com|net|org|gg|io|xyz|ru|me|ly|co|link|app|" +
            "dev|tk|top|info|biz|site|online|shop|store|click|live|tv)(?:/\\S*)?(?![\\p{L}\\p{N}])",
    )

    /** Whether this message carries anything the "links" switch should hide. */
    fun hasLink(text: String): Boolean =
        ChatRules.links(text).isNotEmpty() || BARE_DOMAIN.containsMatchIn(text)

    /**
     * English and Spanish swear words, matched by prefix so "fucking", "bitches", "mierdas" and
     * "cabrones" are all caught. This is a heuristic, not a moderation product.
     */
    private val STEMS = listOf(
        // English
        "fuck", "shit", "bitch", "cunt", "asshole", "bastard", "dickhead", "motherfuck",
        "bullshit", "wanker", "twat", "pussy", "slut", "whore",
        // Spanish
        "puta", "puto", "mierda", "joder", "jodete", "cabron", "gilipollas", "pendejo",
        "verga", "hijueputa", "malparido", "chinga", "culero",
    )

    /** Words that only count as their own word, so they are never read inside another one
     * ("ass" in "classic", "dick" in "dickens", "cono" in "conocer"). */
    private val WORDS = setOf("ass", "dick", "fck", "fk", "stfu", "wtf", "kys", "hdp", "ptm", "cono")

    /** Digits and symbols commonly written in place of letters. */
    private val LEET = mapOf('0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's', '7' to 't', '@' to 'a', '$' to 's')

    // Three or more single letters separated by spaces or punctuation ("f u c k", "s.h.i.t").
    private val SPACED = Regex("(?<!\\p{L})(?:\\p{L}[\\s.\\-_*]+){2,}\\p{L}(?!\\p{L})")
    /**
     * Digits that LEET leaves unmapped, such as "2", also split words here.
     */
    private val NON_LETTER = Regex("[^\\p{L}]+")

    /**
     * Example: "F.u.c.k" lowercases to "f.u.c.k" and SPACED re-joins it to "fuck", a stem. "sh1t"
     * becomes "shit" through LEET, and "cabrón" folds to "cabron".
     */
    fun hasProfanity(text: String): Boolean {
        // Accents are folded away only while matching; the displayed message keeps its spelling.
        val plain = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .map { LEET[it] ?: it }
            .joinToString("")
        // Letters spread apart are re-joined into one word.
        val joined = SPACED.replace(plain) { m ->
            m.value.filter { it.isLetter() }
        }
        // An empty text splits into one empty word and yields false. WORDS need an exact match and
        // STEMS only a prefix, so a stem is matched only at the start of a word.
        return NON_LETTER.split(joined).any { word ->
            word.isNotEmpty() && (word in WORDS || STEMS.any { word.startsWith(it) })
        }
    }

    /** Whether a received message should be collapsed for the active filters. */
    fun hides(text: String): Boolean =
        (links && hasLink(text)) || (profanity && hasProfanity(text))

    // ---- Text resolved outside the composition tree ----

    /** The hidden-message label when the filters hide [text], otherwise the streamer-mode text. */
    fun outside(text: String, language: Language = Language.EN): String =
        if (hides(text)) MessageFilterStrings.hidden.resolve(language)
        else StreamerMode.message(text, language)
}
