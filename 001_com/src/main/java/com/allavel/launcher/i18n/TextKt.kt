@file:JvmName("TrKt")

package com.allavel.launcher.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * This is a static local, so it gives Language.EN when no provider is present. Changing the
 * provided value recomposes the whole provided subtree.
 */
val LocalLanguage: ProvidableCompositionLocal<Language> = staticCompositionLocalOf { Language.EN }

/** Translate a key for the current language (Compose). */
@Composable
@ReadOnlyComposable
operator fun Tr.invoke(vararg args: Any?): String = this.resolve(LocalLanguage.current, *args)

/**
 * Picks the singular key [one] when [n] is 1, otherwise resolves this key with [n].
 * Language-agnostic (non-composable) form.
 */
fun Tr.pluralize(language: Language, n: Int, one: Tr): String =
    if (n == 1) one.resolve(language) else this.resolve(language, n)

/** Compose form of [pluralize] using the current language. */
@Composable
@ReadOnlyComposable
fun Tr.plural(n: Int, one: Tr): String = pluralize(LocalLanguage.current, n, one)

/** Resolve a [UiText] with the current language (Compose). */
@Composable
@ReadOnlyComposable
fun UiText.text(): String = this.resolve(LocalLanguage.current)

/**
 * How a plain [Throwable] is shown to the user when it isn't tied to a specific
 * translated [Tr]: a [UserFacingException] carries its own [UiText] (shown
 * as-is, already translated), otherwise the non-blank `message`, else the class name.
 */
fun Throwable.toUiText(): UiText =
    (this as? UserFacingException)?.uiText
        ?: UiText.Raw(message?.takeIf(String::isNotBlank) ?: (this::class.simpleName ?: "Error"))
