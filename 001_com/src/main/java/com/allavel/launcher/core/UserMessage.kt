package com.allavel.launcher.core

import com.allavel.launcher.i18n.UiText

/**
 * A message shown to the user, optionally carrying an inline [Action].
 */
data class UserMessage(
    val text: UiText,
    val isError: Boolean = false,
    val action: Action? = null,
    val sticky: Boolean = false,
    val onShown: (() -> Unit)? = null,
) {
    /**
     * Label and click handler for the inline button shown with the message.
     */
    data class Action(val label: UiText, val onClick: () -> Unit)
}
