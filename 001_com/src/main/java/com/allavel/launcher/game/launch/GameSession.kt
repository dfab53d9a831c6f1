package com.allavel.launcher.game.launch

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handle vers un jeu lancé. Tient l'état observable (logs + RunState) et
 * le [Process] Java.
 */
class GameSession internal constructor(val instanceId: String, val quickPlay: QuickPlay? = null) {
    internal val _state = MutableStateFlow<RunState>(RunState.Idle)
    val state: StateFlow<RunState> = _state.asStateFlow()
    val log = GameLogBuffer()

    @Volatile internal var process: Process? = null
    @Volatile internal var job: Job? = null
    @Volatile internal var killed = false
    // Paramètres du lancement en cours.
    @Volatile internal var javaExecutable: Path? = null
    @Volatile internal var versionId: String? = null
    @Volatile internal var offline = false
    @Volatile internal var withClient: Boolean? = null

    /**
     * Force le processus (et ses descendants) à terminer. Non bloquant : un thread
     * de garde force l'arrêt après 5 s. Sans processus, annule le job de lancement.
     */
    fun kill() {
        // Set before anything else, so the flag is raised even when no process exists yet and only
        // the launch job is cancelled.
        killed = true
        val p = process ?: run {
            job?.cancel()
            return
        }
        // Termine aussi les processus descendants.
        p.descendants().forEach { it.destroy() }
        // Children are signalled before the parent, while they are still listed among its
        // descendants.
        p.destroy()
        // Daemon thread, so a pending five-second wait never keeps the JVM alive.
        thread(
            name = "kill-$instanceId",
            isDaemon = true,
        ) {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                // Descendants are queried again, because the list may have changed during the
                // wait.
                p.descendants().forEach { it.destroyForcibly() }
                p.destroyForcibly()
            }
        }
    }
}
