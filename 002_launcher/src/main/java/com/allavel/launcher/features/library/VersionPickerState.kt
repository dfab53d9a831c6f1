package com.allavel.launcher.features.library

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion
import com.allavel.launcher.game.model.ManifestVersion
import com.allavel.launcher.i18n.UiText

/**
 * Estado observable compartido entre las secciones del selector.
 *
 * Cada campo es [mutableStateOf] para que Compose recomponga cuando cambia uno de sus valores.
 * Este archivo solo declara el estado, el cálculo puro [isComplete] y el filtrado [visibleVersions].
 */
@Stable
class VersionPickerState(
    initialVersion: String?,
    initialLoader: LoaderType,
    initialLoaderVersion: String?,
    showSnapshots: Boolean,
) {
    // Versiones de manifiesto.
    var versions: List<ManifestVersion>? by mutableStateOf(null)
    var latestRelease: String? by mutableStateOf(null)
    var versionsError: UiText? by mutableStateOf(null)

    // Motor de mods.
    var loader: LoaderType by mutableStateOf(initialLoader)
    var supported: Set<String>? by mutableStateOf(null)
    var supportedLoading: Boolean by mutableStateOf(false)

    // Versión de Minecraft.
    var minecraftVersion: String? by mutableStateOf(initialVersion)

    // Versiones del loader.
    var loaderVersions: List<LoaderVersion>? by mutableStateOf(null)
    var loaderVersion: String? by mutableStateOf(initialLoaderVersion)
    var loaderError: UiText? by mutableStateOf(null)

    // Filtros y misceláneos.
    var includeReleases: Boolean by mutableStateOf(true)
    var includeSnapshots: Boolean by mutableStateOf(showSnapshots)
    var query: String by mutableStateOf("")
    var reloadKey: Int by mutableStateOf(0)

    /** Cálculo puro de si la selección está completa (vanilla no necesita loader-version). */
    fun isComplete(): Boolean {
        if (minecraftVersion == null) return false
        // Vanilla ignores any leftover loaderVersion.
        if (loader == LoaderType.VANILLA) return true
        val lv = loaderVersion ?: return false
        // A loader version only counts once the loaded list contains it. While the list is null, a
        // preset initial version still leaves the selection incomplete.
        return loaderVersions?.any { it.version == lv } == true
    }

    /** Versiones visibles según los filtros de tipo, compatibilidad y búsqueda. */
    fun visibleVersions(): List<ManifestVersion> {
        val all = versions ?: emptyList()
        return all.filter { v ->
            val typeOk = if (v.isRelease) includeReleases else includeSnapshots
            // A null set means compatibility is not known yet, so every version passes. Only a
            // loaded set hides ids that are not in it.
            val compatOk = supported?.contains(v.id) != false
            // The query is trimmed and matched case-insensitively, so " 1.20 " matches "1.20.1". A
            // blank query keeps every version.
            typeOk && compatOk && (query.isBlank() || v.id.contains(query.trim(), ignoreCase = true))
        }
    }
}
