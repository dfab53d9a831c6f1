package com.allavel.launcher.features.discover.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the selected instance and the release types used to filter versions. */
private class VersionFilterState(
    instanceId: String?,
) {
    var instanceId by mutableStateOf(instanceId)
    /**
     * All three release types start selected, so no version is hidden initially.
     */
    var types by mutableStateOf(
        setOf("release", "beta", "alpha"),
    )
}
