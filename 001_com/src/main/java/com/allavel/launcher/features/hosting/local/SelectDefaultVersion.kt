package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

/**
 * Seed a default version once the list (and the resolved `newest`) is
 * known. When the user has not chosen yet, preselect `newest`. When the
 * chosen version no longer exists in the fresh list, reset to `newest`;
 * otherwise leave the user's choice untouched.
 */
internal fun selectDefaultVersion(
    list: List<SoftwareVersion>,
    newest: SoftwareVersion?,
    versionState: MutableState<SoftwareVersion?>,
) {
    val current = versionState.value
    if (current == null) {
        versionState.value = newest
    } else {
        // This matches by id, so an equal-id entry in the fresh list keeps the choice; a null
        // newest clears it.
        if (list.none { v -> v.id == versionState.value?.id }) versionState.value = newest
    }
}
