/*
 * Loads one server's activity log through a Loader whose request reads the current query each time
 * it runs; search stores the new query before asking the loader to reload.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.ActivityEntry
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.ui.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Activity log for one server, filtered by a search query that is sent with
 * each request.
 */
class ActivityViewModel(
    private val api: ServerControl,
    private val serverId: String,
    scope: CoroutineScope,
) {
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * Reading _query.value inside the lambda means each reload sends the latest query.
     */
    val entries: Loader<List<ActivityEntry>> =
        Loader(scope) { api.activity(serverId, 200, _query.value) }

    /**
     * The query is set before reload so the delayed request sees it.
     */
    fun search(q: String) { _query.value = q; entries.reload(debounceMs = 300) }
}
