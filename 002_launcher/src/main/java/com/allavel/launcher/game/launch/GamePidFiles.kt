package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.math.abs

/**
 * Un file pid per istanza (<id>.pid in [dir]), scritto da [record] e rimosso da [clear]: permette di riconoscere una partita ancora
 * in esecuzione confrontando pid e istante di avvio registrati.
 */
class GamePidFiles(
    private val dir: Path,
    private val processes: GameProcesses,
) {

    /**
     * Characters outside letters, digits, '.', '_' and '-' become '_', so ids such as "a/b" and
     * "a_b" share one pid file.
     */
    private fun file(instanceId: String): Path = dir.resolve(instanceId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".pid")

    fun record(
        instanceId: String,
        pid: Long,
        startedAtMs: Long,
    ) {
        // Write failures are swallowed; a missing or partial file only makes running return null.
        runCatching {
            Files.createDirectories(dir)
            file(instanceId).writeText("$pid $startedAtMs")
        }
    }

    fun clear(instanceId: String) {
        runCatching { Files.deleteIfExists(file(instanceId)) }
    }

    /** Il pid registrato per l'istanza se risulta ancora attivo, altrimenti null. */
    fun running(instanceId: String): Long? {
        val parts = runCatching { file(instanceId).readText().trim().split(' ') }.getOrNull() ?: return null
        val pid = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val recorded = parts.getOrNull(1)?.toLongOrNull() ?: return null
        if (!processes.alive(pid)) return null
        val started = processes.startedAtMs(pid) ?: return null
        // A live pid whose start time differs from the recorded one by more than 10 seconds is
        // treated as reused by another process.
        if (abs(started - recorded) > 10_000) return null
        return pid
    }
}
