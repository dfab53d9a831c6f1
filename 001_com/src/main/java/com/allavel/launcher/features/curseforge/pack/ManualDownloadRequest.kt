package com.allavel.launcher.features.curseforge.pack

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.modpacks.install.ManualResolution
import com.allavel.launcher.i18n.UiText

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logique de la récupération manuelle. Elle indexe les fichiers attendus par SHA-1, accepte les fichiers fournis,
 * suit la progression, et expose le résultat lu via [awaitResult] une fois tous les obligatoires fournis.
 */
@Stable
class ManualDownloadRequest(
    val packName: String,
    val entries: List<CfPackEntry>,
    /** Répertoire où les fichiers reconnus sont copiés. */
    private val stagingDir: Path,
) {
    val id: String = UUID.randomUUID().toString()

    /** Index SHA-1 → attendu, pour reconnaître un jar déposé. */
    private val bySha1: Map<String, CfPackEntry> =
        entries.mapNotNull { e -> e.file.sha1?.let { it to e } }.toMap()

    /** fileID → jar fourni. */
    val provided: SnapshotStateMap<Int, Path> = mutableStateMapOf<Int, Path>()

    /** IDs marqués « ignorer » (optionnels seulement). */
    val skipped: SnapshotStateMap<Int, Boolean> = mutableStateMapOf<Int, Boolean>()

    /** Résultat du dernier offer ou scan. */
    var message by mutableStateOf<UiText?>(null)

    private val result = CompletableDeferred<ManualResolution?>()

    /** Suspend jusqu'à la validation ([ManualResolution]) ou l'annulation (`null`). */
    suspend fun awaitResult(): ManualResolution? = result.await()

    /** Nombre de fichiers obligatoires encore manquants. */
    val missingRequired: Int
        get() = entries.count { it.manifest.required && !provided.containsKey(it.file.id) }

    /** `true` dès que chaque obligatoire est fourni et que chaque manquant optionnel est ignoré. */
    val ready: Boolean
        get() = entries.all { provided.containsKey(it.file.id) || (!it.manifest.required && skipped[it.file.id] == true) }

    /**
     * Tente d'affecter chaque fichier donné. Un fichier correspond seulement si son SHA-1 réel correspond exactement à
     * un attendu, jamais juste par nom.
     */
    suspend fun offer(paths: List<Path>): Int = withContext(Dispatchers.IO) {
        var matched = 0
        var rejected: Path? = null
        for (path in paths) {
            // Directories and missing paths are skipped silently and count as neither matched nor
            // rejected.
            if (!Files.isRegularFile(path)) continue
            // Lookup is an exact key match, so index keys must be lowercase hex for any entry to
            // match.
            val actual = Hashing.hashFile(path, "SHA-1").lowercase()
            val entry = bySha1[actual]
            if (entry == null) { rejected = path; continue }
            Files.createDirectories(stagingDir)
            // Each copy gets a random suffix, so offering the same entry again never overwrites a
            // staged file already recorded in provided.
            val staged = stagingDir.resolve("${entry.file.id}-${UUID.randomUUID()}")
            Files.copy(path, staged, StandardCopyOption.REPLACE_EXISTING)
            provided[entry.file.id] = staged
            // Providing a file clears any earlier skip, so the entry is not reported as skipped.
            skipped.remove(entry.file.id)
            matched++
        }
        message = when {
            // The no-match message appears only when nothing matched, and it names the last
            // rejected file. A partial match shows counts instead.
            rejected != null && matched == 0 -> UiText.of(CurseForgeStrings.noMatch, rejected.fileName.toString())
            else -> UiText.of(CurseForgeStrings.matchedFiles, provided.size, entries.size)
        }
        matched
    }

    /**
     * Recherche passive dans [dir] : ne considère que les fichiers dont la taille correspond à un jar manquant dans
     * [entries] (aucun nom codé en dur), puis tente de les faire correspondre par SHA-1.
     */
    suspend fun scanDownloads(dir: Path = defaultDownloads()): Int = withContext(Dispatchers.IO) {
        if (!Files.isDirectory(dir)) return@withContext 0
        // Filtering by size first avoids hashing every file in the folder. Files whose size cannot
        // be read are dropped.
        val wantedSizes = entries.filter { !provided.containsKey(it.file.id) }.map { it.file.fileLength }.toSet()
        val candidates = Files.list(dir).use { s -> s.toList() }.filter { p ->
            Files.isRegularFile(p) && runCatching { Files.size(p) in wantedSizes }.getOrDefault(false)
        }
        // The message is still refreshed when nothing qualifies.
        if (candidates.isEmpty()) {
            message = UiText.of(CurseForgeStrings.matchedFiles, provided.size, entries.size)
            return@withContext 0
        }
        offer(candidates)
    }

    /** Marque ou réinitialise une entrée « ignorer » (les obligatoires ne peuvent jamais être ignorés). */
    fun setSkipped(fileId: Int, skip: Boolean) {
        val entry = entries.firstOrNull { it.file.id == fileId } ?: return
        if (entry.manifest.required) return
        if (skip) skipped[fileId] = true else skipped.remove(fileId)
    }

    /** Valide et complète [awaitResult] ; no-op tant que ce n'est pas [ready]. */
    fun complete() {
        if (!ready) return
        // Only the first complete or cancel takes effect, and later calls are ignored. The skipped
        // set holds only IDs that were not provided.
        result.complete(ManualResolution(provided.toMap(), entries.filter { !provided.containsKey(it.file.id) && skipped[it.file.id] == true }.map { it.file.id }.toSet()))
    }

    /** Annule : [awaitResult] renvoie `null`. */
    fun cancel() { result.complete(null) }

    companion object {
        fun defaultDownloads(): Path =
            Paths.get(System.getProperty("user.home"), "Downloads")
    }
}
