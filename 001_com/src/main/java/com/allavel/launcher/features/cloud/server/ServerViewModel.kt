package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.api.LifecycleProgress
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.ServerLook
import com.allavel.launcher.features.cloud.api.ServerStats
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.console.LiveStats
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.toAction
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel d'un serveur.
 *
 * Stats : on échantillonne (stats en direct, sinon [api]`.stats(...)`) et on
 * garde les 60 derniers points en mémoire.
 * Le statut vient de [server], rafraîchi (avec le cycle de vie)
 * chaque [POLL_MS] — plus souvent après une action.
 */
class ServerViewModel(
    private val api: ServerControl,
    val serverId: String,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val liveStats: () -> LiveStats? = { null },
) {
    /** Détail du serveur (nom, look). null = inconnu pour l'instant. */
    val server: Loader<ServerSummary> = Loader(scope) { checkNotNull(api.get(serverId)) { "Server $serverId not found" } }

    private val _history = MutableStateFlow<List<ServerStats>>(emptyList())
    /** Historique des échantillons (≤ [HISTORY]). */
    val history: StateFlow<List<ServerStats>> = _history.asStateFlow()

    private val _lifecycle = MutableStateFlow<LifecycleProgress?>(null)
    /** Dernier état connu du cycle de vie, sinon null. */
    val lifecycle: StateFlow<LifecycleProgress?> = _lifecycle.asStateFlow()

    /** Vrai pendant une action (power/hibernation/réveil). */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Instant jusqu'auquel le polling reste rapide après une action. */
    @Volatile private var fastUntil = 0L

    /** Retourne la cadence de [poll] conseillée (rapide après une action `run`). */
    fun pollIntervalMs(): Long = when {
        // Either an action in the last 45 s or an active lifecycle gives 2 s, otherwise 8 s.
        now() < fastUntil -> FAST_POLL_MS
        lifecycle.value?.active == true -> FAST_POLL_MS
        else -> POLL_MS
    }

    /** (Re)charge le statut serveur + le cycle de vie s'il est en cours. */
    suspend fun poll() {
        server.load()
        // An unknown server or look gives null here, so it counts as not active.
        val serverActive = server.state.value.valueOrNull?.look.let {
            it == ServerLook.QUEUED || it == ServerLook.INSTALLING
        }
        // Lifecycle is fetched only while it is still active or the server looks queued or
        // installing. Once a fetch fails and leaves null, only those looks restart it.
        if (lifecycle.value?.active == true || serverActive) {
            _lifecycle.value = runCatching { api.lifecycle(serverId) }.getOrNull()
        }
    }

    /** Ajoute un point de stat en mémoire, sans jamais dépasser [HISTORY]. */
    fun addSample(s: ServerStats) {
        // Keeps the newest points. With 60 stored, adding one drops the oldest.
        _history.value = (_history.value + s).takeLast(HISTORY)
    }

    /** Échantillonne une fois si le serveur tourne : stats en direct si disponibles, sinon REST. */
    suspend fun sampleStats() {
        // Samples only when the look is known and running, so history never gains points for a
        // stopped or unloaded server.
        if (server.state.value.valueOrNull?.look?.running != true) return
        val live = liveStats()
        if (live != null) {
            addSample(live.toStats())
        } else {
            // A failed REST call adds no point. It does not clear the history.
            runCatching { api.stats(serverId) }.onSuccess { it?.let(::addSample) }
        }
    }

    /** Émet un signal d'alimentation ; rafraîchit statut+lifecycle et resserre la cadence. */
    suspend fun power(signal: PowerSignal): ActionResult = run {
        // Read before the action. It is empty if the detail has not loaded.
        val name = server.state.value.valueOrNull?.name.orEmpty()
        val okMsg = when (signal) {
            PowerSignal.START -> HostingStrings.powerStartSent
            PowerSignal.STOP -> HostingStrings.powerStopSent
            PowerSignal.RESTART -> HostingStrings.powerRestartSent
            // KILL reuses the stop message.
            PowerSignal.KILL -> HostingStrings.powerStopSent
        }
        attempt { api.power(serverId, signal) }.toAction { r ->
            UiText.of(if (r.queued) CloudStrings.powerQueued else okMsg, name)
        }
    }

    /** Hiberne le serveur. */
    suspend fun hibernate(): ActionResult = run { action(null) { api.hibernate(serverId) } }

    /** Réveille le serveur. */
    suspend fun wake(): ActionResult = run {
        val name = server.state.value.valueOrNull?.name.orEmpty()
        attempt { api.wake(serverId) }.toAction { r ->
            UiText.of(if (r.queued) CloudStrings.powerQueued else HostingStrings.powerStartSent, name)
        }
    }

    /** Émet une action de panel ; resserre le polling pour refléter le changement. */
    private suspend fun run(block: suspend () -> ActionResult): ActionResult {
        _busy.value = true
        return try {
            block()
        } finally {
            _busy.value = false
            // Polling rapide pendant 45 s après chaque action.
            fastUntil = now() + 45_000
            // Runs even when the action throws, so the fast window and the refresh always follow
            // an attempt. A failed lifecycle fetch clears the state to null.
            _lifecycle.value = runCatching { api.lifecycle(serverId) }.getOrNull()
            server.load()
        }
    }

    companion object {
        /** Cadences de polling et d'échantillonnage (ms). */
        const val POLL_MS = 8_000L
        const val FAST_POLL_MS = 2_000L
        const val STATS_MS = 5_000L
        const val HISTORY = 60 // 60 × 5 s = 5 min

        /**
         * Missing fields default to zero and a missing state to "running". Bytes become MiB, so 1
         * 048 576 gives 1.0. Uptime in ms becomes whole seconds, so 1999 gives 1.
         */
        fun LiveStats.toStats(): ServerStats = ServerStats(
            state ?: "running",
            cpuPercent ?: 0.0,
            null,
            (memoryBytes ?: 0L) / (1024.0 * 1024.0),
            null,
            (diskBytes ?: 0L) / (1024.0 * 1024.0),
            null,
            rxBytes ?: 0L,
            txBytes ?: 0L,
            (uptimeMs ?: 0L) / 1000,
            null,
        )
    }
}
