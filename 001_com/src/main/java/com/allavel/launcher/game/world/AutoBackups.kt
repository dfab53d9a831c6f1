package com.allavel.launcher.game.world

import com.allavel.launcher.core.storage.FileTrees
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Détection « ce monde a changé depuis sa dernière sauvegarde », pour l'archivage automatique. On calcule
 * une **empreinte** des métadonnées des fichiers du dossier de monde (chemin, taille, date de modif — pas
 * le contenu, donc lecture quasi gratuite).
 */
object AutoBackups {

    /** Suffixe des archives automatiques (par opposition à un nom choisi par le joueur). */
    const val SUFFIX = "-auto"

    /** Un jour en millisecondes. */
    private const val DAY = 86_400_000L

    /**
     * Clé du [WorldMark] associé à un monde dans une instance : chemins relatifs distincts → clés distinctes
     * pour un même dossier de monde d'une instance donnée.
     */
    fun markKey(instanceId: String, folder: String): String = "$instanceId/$folder"

    /**
     * Une sauvegarde a-t-elle été produite automatiquement (donc sujette à l'élagage) ? On reconnaît
     * [SUFFIX] en fin ou suivi d'un tiret (`<nom>-auto`, `<nom>-auto-2`…). Une sauvegarde au nom choisi
     * par le joueur (« Avant expérience » …) n'a pas ce suffixe → jamais auto-élaguée.
     */
    fun isAuto(backup: WorldBackup): Boolean {
        val base = backup.path.name.removeSuffix(".zip")
        // Matches "world-auto" and numbered variants such as "world-auto-2".
        return base.endsWith(SUFFIX) || "$SUFFIX-" in base
    }

    /**
     * Empreinte stable du contenu (métadonnées) du dossier de monde. Ignore le verrou de session
     * (`session.lock`, qui n'est pas du contenu sauvegardable).
     */
    fun fingerprint(worldDir: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileTrees.listFiles(worldDir)
            .filter { it != "session.lock" }
            .forEach { rel ->
                val file = worldDir.resolve(rel)
                // An unreadable size or date is recorded as -1, so the path still counts and the
                // fingerprint changes once the value becomes readable.
                val size = runCatching { Files.size(file) }.getOrDefault(-1L)
                val mtime = runCatching { Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() }
                    .getOrDefault(-1L)
                // The "|" separators and the newline keep one file's fields from running into the
                // next file's.
                digest.update("$rel|$size|$mtime\n".toByteArray())
            }
        // Lowercase hex: 32 SHA-256 bytes give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Faut-il archiver ce monde pour cette raison ? (réglage + jour / marque-jour pour le périodique). */
    fun wanted(settings: AutoBackupSettings, reason: BackupReason, lastBackupAt: Long?, now: Long): Boolean =
        when (reason) {
            BackupReason.UPDATE -> settings.beforeUpdates
            // Periodic backup: with everyDays = 3, at least 259,200,000 ms must have passed.
            // Having no previous backup always qualifies, and everyDays <= 0 turns the periodic
            // check off.
            BackupReason.LAUNCH ->
                settings.beforeLaunch ||
                    (settings.everyDays > 0 &&
                        (lastBackupAt == null || now - lastBackupAt >= settings.everyDays * DAY))
        }

    /**
     * Le monde a-t-il changé depuis la sauvegarde archivée ? On exige la CO-PRÉSENCE de la sauvegarde marquée
     * et de l'empreinte : si la sauvegarde a été supprimée (mais la marque subsiste), on re-sauvegarde.
     */
    fun changed(mark: WorldMark?, fingerprint: String, backups: List<WorldBackup>): Boolean =
        mark == null ||
            mark.fingerprint != fingerprint ||
            backups.none { it.path.name == mark.backup }

    /**
     * Sauvegardes AUTO à supprimer pour ne garder que les [keep] plus récentes (la liste est supposée triée la
     * plus récente d'abord). La première de TOUTES n'est jamais proposée.
     */
    fun toPrune(backups: List<WorldBackup>, keep: Int): List<WorldBackup> {
        val newest = backups.firstOrNull() ?: return emptyList()
        // The keep count covers auto backups only, and at least one is always kept: keep = 0 acts
        // as 1. The newest backup of all is never returned, even when it is an auto backup beyond
        // the kept count.
        return backups.filter { isAuto(it) }.drop(keep.coerceAtLeast(1)).filter { it.path != newest.path }
    }

    /**
     * Le monde est-il actuellement joué ? On sonde le `session.lock` du dossier du monde : verrou libre ⇒
     * pas joué ⇒ on archive ; refus ou erreur de verrou ⇒ on suppose joué ⇒ on saute.
     */
    fun inUse(worldDir: Path): Boolean {
        val lock = worldDir.resolve("session.lock")
        // Without a regular session.lock (a symbolic link counts as missing), the world is treated
        // as not being played.
        if (!Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS)) return false
        return try {
            // A read-only channel is enough, because a shared lock only needs read access.
            FileChannel.open(lock, StandardOpenOption.READ).use { ch ->
                // Verrou PARTAGÉ : on ne fait que SONDER (aucune écriture). `null` (refus, non-blocage) ⇒ joué.
                val probe = ch.tryLock(0, Long.MAX_VALUE, /* shared = */ true)
                if (probe == null) true else { probe.release(); false }
            }
        } catch (_: OverlappingFileLockException) {
            // Déjà verrouillé DANS CE PROCESSUS ⇒ joué.
            true
        } catch (_: IOException) {
            // Fichier illisible/verrouillé ⇒ prudence, on suppose joué.
            true
        }
    }
}
