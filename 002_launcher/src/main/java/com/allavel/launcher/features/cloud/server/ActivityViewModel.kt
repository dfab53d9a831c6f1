package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.ActivityEntry
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.ui.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Panel › Actividad — consulta el historial de actividad del servidor
 * (hasta 200 entradas). Búsqueda server-side con debounce.
 */
class ActivityViewModel(
    private val api: ServerControl,
    private val serverId: String,
    scope: CoroutineScope,
) {
    /**
     * Starts as an empty string, and any fetch before the first search sends that.
     */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * The lambda reads _query.value each time it runs, so search must set the query before calling
     * reload. Each fetch asks for at most 200 entries.
     */
    val entries: Loader<List<ActivityEntry>> =
        Loader(scope) { api.activity(serverId, limit = 200, query = _query.value) }

    /** Búsqueda server-side. Recarga con debounce
     *  (cada tecla no dispara un fetch). */
    fun search(q: String) { _query.value = q; entries.reload(debounceMs = 300) }
}
