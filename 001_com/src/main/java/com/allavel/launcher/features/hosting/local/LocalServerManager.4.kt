package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LocalServerManager( private val scope: CoroutineScope,                                       private val betaEnabled: (BetaFeature) -> Boolean,
private val worlds: ServerWorlds? = null,
) {
    /** Supprime un joueur d'une liste : via commande si le serveur est actif,
     *  sinon à froid dans les fichiers du serveur. */
    suspend fun removeFromList(id: String, kind: PlayerListKind, key: String) {
        val rt = runtime(id)
        // While active, only the command is sent and the files are left untouched.
        if (rt.state.value.isActive) { sendCommand(id, PlayerLists.command(kind, false, key)); return }
        withContext(Dispatchers.IO) { PlayerLists.remove(serverDir(id), kind, key) }
    }

    /**
     * This fails with IllegalStateException, not UserFacingException, when no ServerWorlds was
     * given.
     */
    private fun requireWorlds(): ServerWorlds = worlds ?: error("World tools need the trash")

    private fun requireStopped(id: String) {
        if (runtime(id).state.value.isActive) throw UserFacingException(UiText.of(LocalServerStrings.stopFirst))
    }

    private fun requireBeta() {
        if (!betaEnabled(BetaFeature.SERVER_ADVANCED))
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
    }

    /** Mondes détectés dans le dossier du serveur. */
    fun listWorlds(id: String): List<ServerWorld> = worlds?.list(serverDir(id)) ?: emptyList()

    /**
     * Without ServerWorlds, listing returns empty results instead of failing.
     */
    fun worldBackups(id: String): Map<String, List<WorldBackup>> = worlds?.backups(id) ?: emptyMap()

    /**
     * Backup d'un monde. Hors-ligne on copie librement ; EN LIGNE on fige le
     * monde (save-off + save-all flush), on attend que le flush soit
     * confirmé côté serveur, on lit le monde, puis on réactive l'écriture
     * (save-on). Refusé si le serveur démarre ou s'arrête.
     */
    suspend fun backupWorld(id: String, folder: String, suffix: String = "",
        onProgress: (Float) -> Unit = {}): WorldBackup = withContext(Dispatchers.IO) {
        val wt = requireWorlds()
        val rt = runtime(id)
        if (rt.state.value is ServerRunState.Online) {
            flushWorlds(id, rt)
            // save-on is sent even when the backup throws, so the world is never left frozen.
            // runCatching keeps a failed command from hiding the backup's own exception.
            try { wt.backup(id, serverDir(id), folder, suffix, onProgress) }
            finally { runCatching { sendCommand(id, "save-on", false) } }
        } else {
            // Starting and stopping states count as active but are not Online, so they are refused
            // here instead of being copied while files change.
            if (rt.state.value.isActive)
                throw UserFacingException(UiText.of(LocalServerStrings.stopFirst))
            wt.backup(id, serverDir(id), folder, suffix, onProgress)
        }
    }

    /**
     * Fige l'écriture du monde, force l'écriture des chunks et ATTEND sa
     * confirmation côté serveur au lieu d'un délai fixe. Le timeout est un
     * garde-fou : au-delà, on tente le backup quand même.
     */
    private suspend fun flushWorlds(id: String, rt: LocalServerRuntime) {
        // Ne compter que les lignes de console émises après les commandes.
        val observed = rt.console.lines().size
        // observed is read before these commands, so console lines printed earlier cannot count as
        // the flush confirmation.
        sendCommand(id, "save-off", false)
        sendCommand(id, "save-all flush", false)
        // The 60 000 ms timeout result is ignored. If no confirmation arrives, the backup still
        // runs.
        withTimeoutOrNull(60_000) { flushWorldsWait(rt, observed) }
        // Même non confirmé à temps : on tente le backup (meilleur effort).
    }

    /** Restaure un backup ; refusé si le serveur tourne. */
    suspend fun restoreWorld(id: String, backup: WorldBackup): java.nio.file.Path =
        withContext(Dispatchers.IO) {
            // The beta check runs first, so its error takes precedence over the stop-first error.
            // Backup and delete skip the beta check.
            requireBeta(); requireStopped(id); requireWorlds().restore(id, serverDir(id), backup)
        }

    suspend fun deleteWorldBackup(id: String, backup: WorldBackup) = withContext(Dispatchers.IO) {
        requireWorlds().deleteBackup(id, backup)
    }

    /** Crée un monde actif depuis un dossier de monde existant (import) ;
     *  retourne le nom posé. Refusé serveur allumé. */
    suspend fun importWorld(id: String, source: java.nio.file.Path): String =
        withContext(Dispatchers.IO) {
            requireBeta(); requireStopped(id); requireWorlds().importAsActive(id, serverDir(id), source)
        }

    /** Réinitialise les mondes actifs ; retourne les dossiers concernés.
     *  Refusé serveur allumé. */
    suspend fun resetWorld(id: String): List<String> = withContext(Dispatchers.IO) {
        requireBeta(); requireStopped(id); requireWorlds().resetActive(id, serverDir(id))
    }
}
