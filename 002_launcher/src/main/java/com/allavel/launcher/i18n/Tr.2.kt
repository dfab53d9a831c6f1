package com.allavel.launcher.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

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
