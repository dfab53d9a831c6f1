/*
 * Installs CurseForge modpacks, either from a remote file or from a local archive, running each
 * install as a job that reports stages and clears staging folders when it ends. While planning,
 * the pack planner can call back into askForManualFiles. That call suspends the install and
 * publishes a request in manualRequests until offerDroppedFiles feeds it files or the request
 * ends. Search models are cached per key under a lock, and staging cleanup waits until no manual
 * request is pending.
 */
package com.allavel.launcher.features.curseforge

import androidx.compose.runtime.mutableStateMapOf
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.curseforge.pack.CfPackEntry
import com.allavel.launcher.features.curseforge.pack.CfPackException
import com.allavel.launcher.features.curseforge.pack.CfPackPlanner
import com.allavel.launcher.features.curseforge.pack.ManualDownloadRequest
import com.allavel.launcher.features.curseforge.pack.PackCancelledException
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.install.ManualResolution
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** CurseForge-specific feature state. */
class CurseForgeServices(private val services: AppServices) {

    private val workDir: Path = services.paths.tmp.resolve("curseforge")

    /**
     * The planner receives askForManualFiles as its callback, so a pack with entries that need
     * manual download suspends here until the user supplies them.
     */
    val packFormat = CfPackPlanner(services.curseforgeApi, ::askForManualFiles)

    /**
     * Plain HashMap; every access goes through synchronized in searchModel.
     */
    private val searchModels = HashMap<String, CfSearchModel>()

    /** Each key keeps its own search model, created on first use. */
    fun searchModel(key: String, initial: () -> CfSearchQuery): CfSearchModel =
        synchronized(searchModels) {
            // initial() is evaluated only when the key is absent, so a later call with a different
            // query gets the existing model unchanged.
            searchModels.getOrPut(key) { CfSearchModel(services.curseforgeApi, services.scope, initial()) }
        }

    /** A local pack file waiting to be imported, or null. */
    val pendingLocal = MutableStateFlow<Path?>(null)

    /** Cached content provider by key. */
    val sources = mutableStateMapOf<String, ContentProvider>()

    /**
     * Requests are appended in arrival order; offerDroppedFiles always targets the head of this
     * list.
     */
    private val _manual = MutableStateFlow<List<ManualDownloadRequest>>(emptyList())
    val manualRequests: StateFlow<List<ManualDownloadRequest>> = _manual.asStateFlow()

    fun installPack(mod: CfMod, file: CfFile): Job = runPack(mod.name) {
        installPackFile(mod, file, it)
    }

    suspend fun installPackFile(
        mod: CfMod,
        file: CfFile,
        onStage: (ModpackStage) -> Unit = {},
    ): Instance {
        // Fails before any download, with a message naming the pack, when CurseForge gives no URL
        // for the file.
        if (file.downloadUrl == null)
            throw CfPackException(UiText.of(CurseForgeStrings.packNoDownload, mod.name))
        // The installer downloads through the request lambda and plans with packFormat. The origin
        // stores the ids as strings, and the version label falls back to the file name when the
        // display name is blank.
        return services.modpacks.installer.installDownloaded(
            request = { dest -> CurseForgeCompat.downloadRequest(file, dest) },
            format = packFormat,
            name = mod.name,
            iconUrl = mod.iconUrl,
            origin = ModpackOrigin(
                provider = ContentProvider.CURSEFORGE,
                projectId = mod.id.toString(),
                versionId = file.id.toString(),
                versionNumber = file.displayName.ifBlank { file.fileName },
                title = mod.name,
                iconUrl = mod.iconUrl,
            ),
            onStage = onStage,
        )
    }

    /**
     * The job title is the archive name minus a trailing ".zip", so "MyPack.zip" becomes "MyPack";
     * any other extension is kept.
     */
    fun installLocal(path: Path): Job = runPack(path.fileName.toString().removeSuffix(".zip")) {
        services.modpacks.installer.install(
            archive = path,
            format = packFormat,
            onStage = it,
        )
    }

    // ── Manual / drag-and-drop ────────────────────────────────────

    internal suspend fun askForManualFiles(pack: ValidatedCfPack, entries: List<CfPackEntry>): ManualResolution {
        // The random UUID keeps concurrent requests' folders apart, and the "manual-" prefix is
        // what cleanStaging matches.
        val staging = workDir.resolve("manual-${UUID.randomUUID()}")
        val request = ManualDownloadRequest(pack.name, entries, staging)
        _manual.update { it + request }
        try {
            // A null result counts as the user cancelling and aborts the whole install.
            return request.awaitResult() ?: throw PackCancelledException(pack.name)
        } finally {
            // The request is removed by id whether it resolved, failed or was cancelled, so the
            // list holds no stale entries and cleanup can proceed.
            _manual.update { list -> list.filterNot { it.id == request.id } }
        }
    }

    /**
     * Routes dropped files to the first pending manual request, if any.
     * Returns whether the drop was consumed.
     */
    fun offerDroppedFiles(paths: List<Path>): Boolean {
        // Returns false when nothing is pending, leaving the drop for the caller to handle
        // elsewhere.
        val request = _manual.value.firstOrNull() ?: return false
        // The offer runs on the app scope, so this returns true before the files are processed.
        // Failures go to the notifier instead of being thrown.
        services.scope.launch {
            runCatching { request.offer(paths) }.onFailure { services.notifier.error(it.toUiText()) }
        }
        return true
    }

    // ── Internals ─────────────────────────────────────────────────

    private fun runPack(title: String, block: suspend ((ModpackStage) -> Unit) -> Instance): Job =
        services.modpacks.launchInstall(title) { progress ->
            val stage: (ModpackStage) -> Unit = { progress.stage(it) }
            try {
                // The block gets a stage callback that forwards each stage to the job's progress.
                block(stage)
            } finally {
                // Staging cleanup must run even when the install was cancelled.
                withContext(NonCancellable + Dispatchers.IO) { cleanStaging() }
            }
        }

    /** Deletes leftover manual-download staging folders once no manual request is pending. */
    private fun cleanStaging() {
        // Skipped while any request is pending, because its staging folder is still in use;
        // leftovers then wait for a later install to finish with an empty queue.
        if (Files.isDirectory(workDir) && _manual.value.isEmpty())
            // The listing is collected inside use so the directory stream closes before deletion.
            // A failure on one folder is ignored and the rest are still tried.
            Files.list(workDir).use { it.toList() }
                .filter { it.fileName.toString().startsWith("manual-") }
                .forEach { runCatching { FileTrees.deleteRecursively(it) } }
    }
}

/** The CurseForge feature state of these services, built on first use. */
val AppServices.curseforge: CurseForgeServices
    get() = feature(CurseForgeServices::class) { CurseForgeServices(this) }
