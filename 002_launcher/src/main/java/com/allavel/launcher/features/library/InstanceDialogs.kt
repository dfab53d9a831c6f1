package com.allavel.launcher.features.library

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

/** Which instance dialog is open, held in a single piece of state. */
@Stable
internal class InstanceDialogs {
  /** The open dialog, if any. */
  private val currentState = mutableStateOf<InstanceDialog?>(null)
  var current: InstanceDialog?
    get() = currentState.value
    set(value) { currentState.value = value }

  /**
   * Replaces any open dialog, since only one is held; readers recompose through the backing state.
   */
  fun show(dialog: InstanceDialog) {
    current = dialog
  }

  fun dismiss() {
    current = null
  }

}
