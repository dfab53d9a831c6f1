/*
 * Moves focus to the component attached to the given focus requester.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.ui.focus.FocusRequester

private fun requestFocusAction(findFocus: FocusRequester) {
    findFocus.requestFocus()
}
