package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudCommunityStrings
import com.allavel.launcher.features.cloud.api.AddonHit
import com.allavel.launcher.features.cloud.api.AddonsApi
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.InstalledAddon
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.toAction
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plugin/mod manager for a server: search, mutations (toggle/remove/install), and
 * modpack installs. [toggle], [remove], [install] and [installModpack] return an
 * [ActionResult] so the screen can surface failures; [search] updates the query and
 * reloads [results] with a debounce.
 */
class AddonsViewModel(
    private val api: AddonsApi,
    private val files: FilesBackend,
    private val serverId: String,
    private val scope: CoroutineScope,
) {
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    val results = Loader(scope) { api.search(serverId, _query.value) }

    val installed = Loader(scope) { api.installed(serverId) }

    /** Modpack catalog — result of [searchModpacks]. */
    val modpacks = Loader(scope) { api.searchModpacks(_modpackQuery.value, null) }
    private val _modpackQuery = MutableStateFlow("")
    val modpackQuery: StateFlow<String> = _modpackQuery.asStateFlow()

    /**
     * projectIds of catalog hits currently being installed. Cleared once the [install]
     * attempt resolves (success or not).
     */
    private val _busy = MutableStateFlow<Set<String>>(emptySet())
    val busy: StateFlow<Set<String>> = _busy.asStateFlow()

    fun search(q: String) {
        // Set before reload because the results loader reads the query value when it runs.
        _query.value = q
        // Typing in quick succession should trigger one search after a 300 ms pause.
        results.reload(debounceMs = 300)
    }

    fun searchModpacks(q: String) {
        _modpackQuery.value = q
        modpacks.reload(debounceMs = 300)
    }

    /** Installs a plugin; reloads the installed list afterwards. */
    suspend fun install(hit: AddonHit): ActionResult {
        _busy.value = _busy.value + hit.projectId
        return try {
            // The installed list is reloaded whether or not the attempt succeeded. A pending
            // result gets the on-wake message.
            attempt { api.install(serverId, hit.projectId, hit.title) }
                .also { installed.load() }
                .toAction { inst ->
                    if (inst.pending) UiText.of(CloudCommunityStrings.installedOnWake, hit.title)
                    else UiText.of(CloudCommunityStrings.installedName, hit.title)
                }
        } finally {
            // Removed in finally so a failed, thrown or cancelled attempt never leaves the hit
            // marked busy.
            _busy.value = _busy.value - hit.projectId
        }
    }

    /** Enables/disables a plugin by renaming its `.disabled` suffix; reloads installed. */
    suspend fun toggle(a: InstalledAddon, dir: String): ActionResult {
        // Enabling strips the suffix and disabling appends it, so "foo.jar" becomes
        // "foo.jar.disabled". A disabled name without the suffix maps to itself.
        val newName = if (a.enabled) a.name + ".disabled" else a.name.removeSuffix(".disabled")
        return action(UiText.of(CloudCommunityStrings.restartToApply)) {
            // Both paths are in the same directory, so this is a rename.
            files.move(serverId, RemotePaths.join(dir, a.name), RemotePaths.join(dir, newName))
        }.also { installed.load() }
    }

    /** Deletes an installed plugin file; reloads installed. */
    suspend fun remove(a: InstalledAddon, dir: String): ActionResult =
        action(UiText.of(CloudCommunityStrings.restartToApply)) {
            files.delete(serverId, dir, listOf(a.name))
        }.also { installed.load() }

    /**
     * Starts a modpack install; the result only confirms submission.
     */
    suspend fun installModpack(hit: AddonHit): ActionResult =
        action(UiText.of(CloudCommunityStrings.modpackStarted, hit.title)) {
            // The installed list is not reloaded, since success only means the install was
            // submitted.
            api.installModpack(serverId, hit.projectId)
        }
}
