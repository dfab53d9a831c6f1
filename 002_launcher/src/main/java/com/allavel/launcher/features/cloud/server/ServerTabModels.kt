package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudManager
import com.allavel.launcher.features.cloud.ServerBackends
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.files.FilesViewModel
import com.allavel.launcher.features.cloud.support.EnzicaChatViewModel
import com.allavel.launcher.features.cloud.support.EnzicaServerViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Per-server ViewModels, created lazily so only the tabs that are actually
 * opened build theirs.
 */
class ServerTabModels(
    private val manage: CloudManager,
    ref: ServerRef,
    scope: CoroutineScope,
    /** Defaults to the manager's backends for [ref]. */
    val backends: ServerBackends = manage.backendsFor(ref),
) {
    // The tabs this server's backends support.
    val visibleTabs: List<CloudServerTab> = visibleTabs(backends)

    // The id the backends use for this server.
    private val controlId: String = backends.idOf(ref)

    // Optional backends are checked with [need] when their ViewModel is first built.
    val players by lazy { PlayersViewModel(backends.control, controlId, scope) }
    val activity by lazy { ActivityViewModel(backends.control, controlId, scope) }
    /**
     * The ref with the backend's id in place of its own. Backups, network and startup take this
     * whole ref; most other models take only the id string.
     */
    private val controlRef = ref.copy(controlId)
    // Opens the root directory on first use.
    val files by lazy { FilesViewModel(need(backends.files), controlId, scope).apply { open("") } }
    val backups by lazy { BackupsViewModel(need(backends.backups), controlRef, scope) }
    val databases by lazy { DatabasesViewModel(need(backends.databases), controlId, scope) }
    val network by lazy { NetworkViewModel(need(backends.network), controlRef, scope) }
    val startup by lazy { StartupViewModel(need(backends.startup), controlRef, scope) }
    // No lifecycle on a panel-only manager.
    val settings by lazy { SettingsViewModel(backends.control, if (backends.panelOnly) null else manage.lifecycle, ref.copy(controlId), scope) }
    /**
     * Enzica keeps the original ref rather than controlRef, and gets no scope.
     */
    val enzica by lazy { EnzicaServerViewModel(manage.enzica, manage.servers, ref) }
    /**
     * serverUuid is set once, when the chat model is first built.
     */
    val enzicaChat by lazy { EnzicaChatViewModel(manage.enzica).apply { serverUuid = ref.uuid } }

    // Worlds, Addons and Members are keyed by the server's apiId.
    val worlds by lazy { WorldsViewModel(manage.worlds, ref.apiId, scope) }
    /**
     * Addons use the manager-wide files backend, not this server's. The cast throws
     * ClassCastException on first access if it is not a FilesBackend.
     */
    val addons by lazy { AddonsViewModel(manage.addons, manage.files as FilesBackend, ref.apiId, scope) }
    val members by lazy { MembersViewModel(need(backends.members), ref.apiId, scope) }
    /**
     * Schedules sit in this group but are keyed by controlId, not apiId.
     */
    val schedules by lazy { SchedulesViewModel(need(backends.schedules), controlId, scope) }

    /** Fails loudly when a tab's backend is missing. */
    private fun <T : Any> need(b: T?): T = checkNotNull(b) { "No backend for this server's tab" }
}
