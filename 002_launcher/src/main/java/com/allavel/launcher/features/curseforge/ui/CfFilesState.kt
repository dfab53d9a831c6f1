/*
 * Holds observable Compose state for loading an instance's CurseForge file list, so composables
 * that read any field recompose when it changes.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.i18n.UiText

internal class CfFilesState(instanceId: String?) {
    var instanceId: String? by mutableStateOf(instanceId)

    /**
     * Starts with types 1, 2 and 3 all selected.
     */
    var types: Set<Int> by mutableStateOf(setOf(1, 2, 3))
    val files = mutableStateListOf<CfFile>()

    /**
     * Stays at -1 until a total is stored.
     */
    var total: Int by mutableIntStateOf(-1)
    var loading: Boolean by mutableStateOf(false)
    var error: UiText? by mutableStateOf(null)

    /** Scope chargé ; la valeur initiale ne correspond à aucun scope réel. */
    var loadedFor: String? by mutableStateOf("\u0000")
}
