package com.allavel.launcher.game.launch

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sessione di lancio e gioco di un'istanza: contiene lo stato del ciclo di vita, le righe del log e il processo della partita.
 */
class GameSession(
    val instanceId: String,
    /** Server QuickPlay a cui collegarsi all'avvio; `null` per un avvio normale. */
    val quickPlay: QuickPlay? = null,
) {
    internal val _state = MutableStateFlow<RunState>(RunState.Idle)
    val state: StateFlow<RunState> = _state.asStateFlow()

    val log = GameLogBuffer()

    @Volatile
    internal var process: Process? = null

    @Volatile
    internal var job: Job? = null

    /** Impostato da [kill]: l'arresto è stato richiesto. */
    @Volatile
    internal var killed: Boolean = false

    @Volatile
    var javaExecutable: Path? = null
        internal set

    @Volatile
    var versionId: String? = null
        internal set

    @Volatile
    var offline: Boolean = false
        internal set

    @Volatile
    var withClient: Boolean? = null
        internal set

    /**
     * Chiude l'intero albero di processi, forzandolo dopo 5 secondi; se il processo non esiste ancora annulla il job di lancio.
     */
    fun kill() {
        // Set before the process check, so the flag is recorded even when only the launch job gets
        // cancelled.
        killed = true
        val p = process
        if (p == null) {
            job?.cancel()
            return
        }
        // Descendants are signalled before the parent, while they can still be listed through it.
        p.descendants().forEach(ProcessHandle::destroy)
        p.destroy()
        // A daemon thread lets kill return at once, and the pending wait never keeps the JVM
        // alive.
        thread(isDaemon = true, name = "kill-$instanceId") {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                // Descendants are listed again here, so children spawned during the 5-second wait
                // are also force-closed.
                p.descendants().forEach(ProcessHandle::destroyForcibly)
                p.destroyForcibly()
            }
        }
    }
}
