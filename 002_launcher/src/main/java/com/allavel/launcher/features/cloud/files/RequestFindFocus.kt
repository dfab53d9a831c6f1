package com.allavel.launcher.features.cloud.files

import androidx.compose.ui.focus.FocusRequester

/** Move focus into the find field once the bar has composed. */
internal fun requestFindFocus(findFocus: FocusRequester) {
  // requestFocus throws if the requester is not yet attached, so call after composition.
  findFocus.requestFocus()
}
