package com.allavel.launcher.features.modules

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI state with Compose delegates; all properties are `MutableState`, so Compose observes their mutations.
 */
@Stable
class ModulesUiState {
    var tab by mutableStateOf(0)
    /**
     * These starting values go unchanged into market.list: empty query, null category, downloads
     * sort.
     */
    var query by mutableStateOf("")
    var category by mutableStateOf<String?>(null)
    var sort by mutableStateOf("downloads")
}
