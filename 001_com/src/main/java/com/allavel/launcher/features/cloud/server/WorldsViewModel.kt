/*
 * Exposes one server's worlds to the UI: worlds fetches the list for the fixed serverId, and each
 * mutating call runs through change so the list is reloaded once the action has run. A rejected
 * import URL returns an error before any api call or reload.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudCommunityStrings
import com.allavel.launcher.features.cloud.api.World
import com.allavel.launcher.features.cloud.api.Worlds
import com.allavel.launcher.features.cloud.api.WorldsApi
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope

class WorldsViewModel(
    private val api: WorldsApi,
    private val serverId: String,
    scope: CoroutineScope,
) {
    val worlds: Loader<Worlds> = Loader(scope) { api.list(serverId) }

    // Runs the action, then reloads the world list whatever the outcome.
    private suspend fun change(block: suspend () -> Unit): ActionResult =
        action(block = block).also { worlds.load() }

    suspend fun setActive(w: World) = change { api.setActive(serverId, w.name) }

    /**
     * The name is trimmed before sending, so " lobby " is created as "lobby".
     */
    suspend fun create(name: String, active: Boolean) =
        change { api.create(serverId, name.trim(), active) }

    suspend fun delete(w: World) = change { api.delete(serverId, w.name) }

    suspend fun reset(dimension: String) = change { api.resetDimension(serverId, dimension) }

    suspend fun setSeed(seed: String) = change { api.setSeed(serverId, seed, null) }

    suspend fun import(url: String, name: String, active: Boolean): ActionResult {
        if (!url.trim().startsWith("https://")) {
            return ActionResult.Error(UserFacingException(UiText.of(CloudCommunityStrings.importUrl)))
        }
        // Both the URL and the name are trimmed before the api call.
        return change { api.importFromUrl(serverId, url.trim(), name.trim(), active) }
    }
}
