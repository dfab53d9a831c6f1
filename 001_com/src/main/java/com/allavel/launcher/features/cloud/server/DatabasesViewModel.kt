/*
 * Backs a screen for one server's databases: a loader fetches that server's list, and create or
 * delete run the backend call through action, then reload the list before returning the result.
 * The database returned by create is published in created until dismissCreated clears it.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudManageStrings
import com.allavel.launcher.features.cloud.api.Database
import com.allavel.launcher.features.cloud.api.DatabaseList
import com.allavel.launcher.features.cloud.api.DatabasesApi
import com.allavel.launcher.features.cloud.api.DatabasesBackend
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** List databases, create one and delete one. */
class DatabasesViewModel(
    private val api: DatabasesBackend,
    private val serverId: String,
    scope: CoroutineScope,
) {
    val list: Loader<DatabaseList> = Loader(scope) { api.list(serverId) }

    /**
     * If api.create throws, the assignment inside action never runs, so the previous value stays.
     */
    private val _created = MutableStateFlow<Database?>(null)
    val created: StateFlow<Database?> = _created.asStateFlow()

    suspend fun create(name: String): ActionResult {
        // Trimming happens before the name pattern check, so a name that does not match returns an
        // error without calling the backend or reloading.
        val clean = name.trim()
        if (!DatabasesApi.NAME.matches(clean)) return ActionResult.Error(
            UserFacingException(UiText.of(CloudManageStrings.databaseName)),
        )
        val result = action { _created.value = api.create(serverId, clean) }
        list.load()
        return result
    }

    fun dismissCreated() { _created.value = null }

    suspend fun delete(db: Database): ActionResult {
        val result = action { api.delete(serverId, db.id) }
        list.load()
        return result
    }
}
