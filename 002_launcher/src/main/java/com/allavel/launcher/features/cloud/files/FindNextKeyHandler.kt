package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/** Enter/NumPadEnter on the find field -> find next. */
internal class FindNextKeyHandler(
  private val editorFocus: FocusRequester,
  private val query: MutableState<String>,
  private val value: MutableState<TextFieldValue>,
  private val noMatch: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
  override fun invoke(e: KeyEvent): Boolean =
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
      findNext(editorFocus, query, value, noMatch)
      // Returning true consumes Enter so it goes no further.
      true
    } else {
      false
    }
}
