package com.allavel.launcher.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import java.security.MessageDigest

// A string with its English and Spanish text inline; other languages are looked up in catalogs by a key derived from the English text.
// Editing `en` therefore changes the key, and existing translations of it stop matching.
class Tr(
    val en: String,
    val es: String,
) {
    init {
        TrRegistry.register(this)
    }

    /**
     * Not synchronized. Two threads may both compute the key, but they get the same value.
     */
    private var cachedKey: String? = null

    val key: String
        get() = cachedKey ?: keyOf(en).also { cachedKey = it }

    // Other languages fall back to English when the catalog has no entry.
    fun raw(language: Language): String = when (language) {
        Language.EN -> en
        Language.ES -> es
        else -> Catalogs.lookup(language, key) ?: en
    }

    // Formats with the language's locale only when arguments are given.
    fun resolve(language: Language, vararg args: Any): String {
        val pattern = raw(language)
        // With no arguments the pattern is returned as is, so "%d min" passes through unformatted.
        return if (args.isEmpty()) pattern else pattern.format(language.locale, *args)
    }

    override fun toString(): String = en

    companion object {
        // 't' followed by the first six bytes of the SHA-256 of the English text, in hex.
        fun keyOf(en: String): String =
            MessageDigest.getInstance("SHA-256").digest(en.toByteArray()).let { hash ->
                buildString(13) {
                    // 't' plus 12 hex digits fills the 13 characters that buildString reserves.
                    append('t')
                    for (i in 0 until 6) {
                        // Byte is signed, so the mask is needed. For example, -1 becomes 255 and
                        // prints "ff".
                        val b = hash[i].toInt() and 0xff
                        append("0123456789abcdef"[b ushr 4])
                        append("0123456789abcdef"[b and 0x0f])
                    }
                }
            }
    }
}

/** The language that Tr.invoke, [text] and [plural] resolve against. */
val LocalLanguage = staticCompositionLocalOf { Language.EN }

/** Translated text for the active language, formatted with [args]. */
@Composable
@ReadOnlyComposable
operator fun Tr.invoke(vararg args: Any): String = resolve(LocalLanguage.current, *args)

/** Render a [UiText]. Plain strings pass through untranslated. */
@Composable
@ReadOnlyComposable
fun UiText.text(): String = resolve(LocalLanguage.current)

/** Best-effort UiText for a caught [Throwable]: its message, else its class name, else "Error". */
fun Throwable.toUiText(): UiText = if (this is UserFacingException) uiText else UiText.Raw(message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "Error")

/** Translated singular/plural: n == 1 -> [one], else `this` with n as its argument. */
fun Tr.pluralize(language: Language, n: Int, one: Tr): String =
  if (n == 1) one.resolve(language) else resolve(language, n)

/** Composable [pluralize]; the plural form lives on `this`. */
@Composable
@ReadOnlyComposable
fun Tr.plural(n: Int, one: Tr): String = pluralize(LocalLanguage.current, n, one)
