package com.allavel.launcher.game.launch

/**
 * Rileva quando il gioco ha aperto la sua finestra seguendo il log: pronto alla prima riga del gioco successiva a quella che
 * annuncia il backend LWJGL.
 */
class GameWindowSignal {
    private var sawBackend = false
    var ready: Boolean = false
        private set

    fun offer(line: LogLine) {
        if (ready || line.source != LogSource.GAME) return
        // The backend line itself never sets ready; only a later GAME line does.
        if (sawBackend) {
            ready = true
            return
        }
        if (BACKEND.any { it.containsMatchIn(line.message) }) sawBackend = true
    }

    companion object {
        private val BACKEND = listOf(Regex("Backend library: LWJGL version"), Regex("LWJGL Version: "))
    }
}
