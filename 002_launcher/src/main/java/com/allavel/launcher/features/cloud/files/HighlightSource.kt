package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

/** The source highlighted off the main thread. */
internal fun highlightSource(
  value: MutableState<TextFieldValue>,
  language: SyntaxLanguage,
  colors: SyntaxColors,
): AnnotatedString = SyntaxHighlighter.highlight(value.value.text, language, colors)
