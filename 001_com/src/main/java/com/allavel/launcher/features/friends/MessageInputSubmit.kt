package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState

// Sends the text; clears the input only if sending succeeded.

internal suspend fun submitMessage(
    send: suspend (String) -> Boolean,
    toSend: String,
    text: MutableState<String>,
) {
    // When send returns false, the input keeps its current text.
    if (send(toSend)) text.value = ""
}
