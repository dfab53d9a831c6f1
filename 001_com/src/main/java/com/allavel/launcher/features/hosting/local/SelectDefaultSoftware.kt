package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

/**
 * Seed software to the first available option (prefer PAPER) once the
 * list lands, without clobbering a selection the user already made.
 */
internal fun selectDefaultSoftware(list: List<ServerSoftware>, softwareState: MutableState<ServerSoftware?>) {
    if (softwareState.value == null) {
        // An empty list leaves the value null, so a later non-empty list can still seed it.
        softwareState.value = list.firstOrNull { it.id == "PAPER" } ?: list.firstOrNull()
    }
}
