package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Debounced highlight: re-colourize 150 ms after the last edit, off-main. */
internal suspend fun updateHighlight(
  language: SyntaxLanguage,
  colors: SyntaxColors,
  value: MutableState<TextFieldValue>,
  highlighted: MutableState<AnnotatedString>,
) {
  // Cancelling during this delay skips highlighting for edits replaced within 150 ms.
  delay(150L)
  val result = withContext(Dispatchers.Default) { highlightSource(value, language, colors) }
  // Written back on the caller's dispatcher.
  highlighted.value = result
}
