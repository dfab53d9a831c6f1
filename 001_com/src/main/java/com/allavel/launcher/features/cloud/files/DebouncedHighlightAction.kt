/*
 * Recomputes syntax highlighting of the editor text after a short pause, then stores the result in
 * shared Compose state.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun debouncedHighlight(language: SyntaxLanguage, colors: SyntaxColors, value: MutableState<TextFieldValue>, highlighted: MutableState<AnnotatedString>) {
    // Short pause, then highlight on the default dispatcher.
    delay(150)
    highlighted.value =
        withContext(Dispatchers.Default) {
            // The text is read here, after the pause, so the latest edit is highlighted. A
            // cancellation during the delay skips the work entirely.
            highlightText(value, language, colors)
        }
}
