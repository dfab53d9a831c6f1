/*
 * Turns a key event into a dialog action: pressing Enter with non-blank text confirms the trimmed
 * text, then dismisses.
 */
package com.allavel.launcher.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

internal class TextFieldDialogKeyHandler(
    private val onConfirm: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val value: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown matches, so the KeyUp of the same press returns false, and whitespace-only
        // input is ignored.
        if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
            value.value.text.isNotBlank()
        ) {
            onConfirm(value.value.text.trim())
            // This runs after onConfirm, and returning true marks the event as consumed.
            onDismiss()
            return true
        }
        return false
    }
}
