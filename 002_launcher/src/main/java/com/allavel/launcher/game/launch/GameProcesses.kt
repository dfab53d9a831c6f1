package com.allavel.launcher.game.launch

/**
 * Sonda di un processo di gioco: esistenza, istante di avvio, finestre visibili e chiusura forzata.
 */
interface GameProcesses {
    /** true se il processo `pid` esiste ancora. */
    fun alive(pid: Long): Boolean

    /** Istante di avvio di `pid` (epoch ms); in combinazione col pid disambigua un pid riciclato. */
    fun startedAtMs(pid: Long): Long?

    /**
     * `true` se il processo `pid` ha almeno una finestra visibile. `false` se il processo esiste ma non ha alcuna finestra,
     * `null` se la condizione non è rilevabile.
     */
    fun hasVisibleWindow(pid: Long): Boolean?

    /**
     * Chiude a forza l'intero albero di processi del gioco, il processo `pid` e i suoi discendenti.
     */
    fun forceCloseTree(pid: Long): Boolean
}
