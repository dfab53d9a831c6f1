package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.allavel.launcher.core.AppServices

import kotlinx.coroutines.CoroutineScope

/** Cmd/Ctrl + S → save, Cmd/Ctrl + F → open find bar. */
internal class SaveFindKeyHandler(
  private val dirty: Boolean,
  private val scope: CoroutineScope,
  private val saving: State<Boolean>,
  private val services: AppServices,
  private val vm: EditorViewModel,
  private val value: MutableState<TextFieldValue>,
  private val finding: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
  /**
   * dirty is fixed when the handler is built, so an old handler saves with an old dirty flag.
   */
  override fun invoke(e: KeyEvent): Boolean {
    // Key-up events and keys without Ctrl or Meta return false and reach other handlers.
    if (e.type != KeyEventType.KeyDown || !(e.isCtrlPressed || e.isMetaPressed)) return false
    return when (e.key) {
      Key.S -> {
        fileEditorSave(dirty, scope, saving, services, vm, value)
        // Returning true consumes Ctrl+S whatever fileEditorSave does.
        true
      }
      Key.F -> {
        finding.value = true
        true
      }
      else -> false
    }
  }
}
