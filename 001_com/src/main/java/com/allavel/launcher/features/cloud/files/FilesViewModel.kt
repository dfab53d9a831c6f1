package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.RemoteFile
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** État + logique du gestionnaire de fichiers d'un serveur. */
class FilesViewModel(
    private val api: FilesBackend,
    val serverId: String,
    private val scope: CoroutineScope,
) {
    private val _dir = MutableStateFlow("")
    val dir: StateFlow<String> = _dir.asStateFlow()

    val listing: Loader<List<RemoteFile>> = Loader(scope) { api.list(serverId, _dir.value) }

    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected: StateFlow<Set<String>> = _selected.asStateFlow()

    private val _transfer = MutableStateFlow<Transfer?>(null)
    val transfer: StateFlow<Transfer?> = _transfer.asStateFlow()

    /** Ouvre un dossier (chemin POSIX relatif). */
    fun open(dir: String) {
        // The folder must be set before reload, because the listing loader reads _dir.value when
        // it runs.
        this._dir.value = RemotePaths.require(dir)
        _selected.value = emptySet()
        listing.reload()
    }

    fun up() {
        // The root is the empty path, so up() at the root does nothing.
        if (_dir.value.isNotEmpty()) open(RemotePaths.parent(_dir.value))
    }

    fun toggle(name: String) {
        _selected.value = _selected.value.let { if (name in it) it - name else it + name }
    }

    fun selectAll(names: Collection<String>) {
        // This acts as a toggle. When the selection count already equals names.size, it is
        // cleared, and only the counts are compared.
        _selected.value = if (_selected.value.size == names.size) emptySet() else names.toSet()
    }

    /** Exécute une action puis rafraîchit le listing et vide la sélection. */
    private suspend fun change(message: UiText, block: suspend () -> Unit): ActionResult {
        val r = action(message, block)
        // The selection is cleared and the listing reloaded whatever result the action returned.
        _selected.value = emptySet()
        listing.load()
        return r
    }

    suspend fun newFolder(name: String) = change(UiText.of(CloudFilesStrings.created, name)) {
        api.mkdir(serverId, _dir.value, name.trim())
    }

    suspend fun newFile(name: String) = change(UiText.of(CloudFilesStrings.created, name)) {
        api.writeText(serverId, RemotePaths.join(_dir.value, name.trim()), "")
    }

    /** Renomme (= déplace dans le même dossier). */
    suspend fun rename(name: String, newName: String) =
        change(UiText.of(CloudFilesStrings.renamed, newName)) {
            api.move(
                serverId,
                RemotePaths.join(_dir.value, name),
                RemotePaths.join(_dir.value, newName.trim()),
            )
        }

    /** Déplace [names] vers [targetDir] (chemin POSIX relatif). */
    suspend fun move(names: Collection<String>, targetDir: String) =
        change(UiText.of(CloudFilesStrings.moved, names.size)) {
            // Spaces and surrounding slashes are removed before validation, so "/plugins/" becomes
            // "plugins".
            val target = RemotePaths.require(targetDir.trim().trim('/'))
            for (n in names) {
                api.move(serverId, RemotePaths.join(_dir.value, n), RemotePaths.join(target, n))
            }
        }

    suspend fun delete(names: Collection<String>) =
        change(UiText.of(CloudFilesStrings.deleted, names.size)) {
            api.delete(serverId, _dir.value, names.toList())
        }

    suspend fun compress(names: Collection<String>, archive: String) =
        change(UiText.of(CloudFilesStrings.compressed, archive)) {
            api.compress(serverId, _dir.value, names.toList(),
                if (archive.endsWith(".zip")) archive else "$archive.zip")
        }

    suspend fun decompress(name: String) = change(UiText.of(CloudFilesStrings.extracted, name)) {
        api.decompress(serverId, _dir.value, name)
    }

    /** Téléverse des fichiers/dossiers locaux. */
    suspend fun upload(paths: List<Path>): ActionResult {
        val dir = _dir.value
        // Énumérer les fichiers hors du thread principal.
        val plan = try {
            withContext(Dispatchers.IO) { UploadPlanner.plan(dir, paths) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            return ActionResult.Error(t)
        }
        // An empty plan returns without changing the selection or reloading the listing.
        if (plan.isEmpty()) return ActionResult.Done(null)
        // Progress is in summed item sizes. done only grows after a file finishes, so it reaches
        // total only after the last upload.
        val total = plan.sumOf { it.size }
        var done = 0L
        return try {
            change(UiText.of(CloudFilesStrings.uploaded, plan.size)) {
                val made = HashSet<String>()
                for (item in plan) {
                    val parent = RemotePaths.parent(item.remote)
                    // Only files inside a subfolder need parent folders created. The made set
                    // ensures each folder gets one mkdir per upload. For example, with dir "a" and
                    // remote "a/b/c/f.txt", this calls mkdir("a", "b") and then mkdir("a/b", "c").
                    if (parent != dir && parent.length > dir.length && parent !in made) {
                        var cur = dir
                        parent.removePrefix(if (dir.isEmpty()) "" else "$dir/").split('/').forEach { seg ->
                            val next = if (cur.isEmpty()) seg else "$cur/$seg"
                            if (next !in made) {
                                // Le dossier peut déjà exister : l'échec est ignoré.
                                runCatching { api.mkdir(serverId, cur, seg) }
                                made.add(next)
                            }
                            cur = next
                        }
                    }
                    // The progress is published before each file and again after it, so the
                    // current name appears while its bytes are pending.
                    _transfer.value = Transfer(item.remote, done, total)
                    api.upload(serverId, item.remote, item.local)
                    done += item.size
                    _transfer.value = Transfer(item.remote, done, total)
                }
            }
        } finally {
            // The progress is cleared on success, failure or cancellation, so the UI never keeps a
            // stale transfer.
            _transfer.value = null
        }
    }

    /** Télécharge un fichier distant vers [target]. */
    suspend fun download(name: String, target: Path) = action(UiText.of(CloudFilesStrings.downloaded, target.fileName.toString())) {
        val path = RemotePaths.join(_dir.value, name)
        try {
            target.downloadTo { out ->
                api.download(serverId, path, out) { done, total ->
                    _transfer.value = Transfer(name, done, total)
                }
            }
        } finally {
            _transfer.value = null
        }
    }

    companion object {
        /** Nom de fichier local sûr pour un téléchargement (évite les traversées de chemin). */
        fun suggestedLocalName(name: String): String =
            if (SafePaths.isSafeFileName(name)) name else "download"
    }
}

/**
 * Stream a file into [target]: write to a `.part` sibling, then move it into
 * place (replacing any existing file), so the real path never holds a
 * truncated file. The stream handed to [write] is closed after it returns.
 * On ANY failure (including cancellation) the partial is deleted (the delete
 * runs in a NonCancellable block, since the coroutine that reaches the
 * `catch` can already be cancelled) and the throwable rethrown.
 */
internal suspend fun java.nio.file.Path.downloadTo(write: suspend (java.io.OutputStream) -> Unit) {
    // The partial stays in the same directory, so the move never crosses file stores.
    val part = resolveSibling(fileName.toString() + ".part")
    try {
        withContext(Dispatchers.IO) {
            Files.newOutputStream(part).use { out -> write(out) }
            // The stream is already closed here, so every written byte is flushed before the file
            // appears at the real path.
            Files.move(part, this@downloadTo, StandardCopyOption.REPLACE_EXISTING)
        }
    } catch (t: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(part) }
        // Rethrowing lets cancellation propagate to the caller.
        throw t
    }
}
