/*
 * Turns the editor's current text into a colored string for the given language.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

internal fun highlightText(value: MutableState<TextFieldValue>, language: SyntaxLanguage, colors: SyntaxColors): AnnotatedString {
    // Selection and composition are ignored, so only the text is highlighted.
    val text = value.value.text
    return SyntaxHighlighter.highlight(text, language, colors)
}
