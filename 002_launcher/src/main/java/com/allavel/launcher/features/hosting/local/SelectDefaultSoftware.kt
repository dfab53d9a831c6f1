package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

/** Keeps an existing selection; otherwise defaults to Paper, or the first entry. */
internal fun selectDefaultSoftware(
    list: List<ServerSoftware>,
    softwareState: MutableState<ServerSoftware?>,
) {
    // Only an empty selection is filled. If the list is empty, the selection stays null.
    if (softwareState.value == null) {
        softwareState.value = list.find { it.id == "PAPER" } ?: list.firstOrNull()
    }
}
