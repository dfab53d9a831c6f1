package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

/** Keeps the chosen version if the list still has it, else picks the newest. */
internal fun selectVersion(
    list: List<SoftwareVersion>,
    newest: SoftwareVersion,
    versionState: MutableState<SoftwareVersion?>,
) {
    val current = versionState.value
    // Matches by id, so the old object stays even when the list holds a new instance.
    if (current == null || list.none { it.id == current.id }) versionState.value = newest
}
