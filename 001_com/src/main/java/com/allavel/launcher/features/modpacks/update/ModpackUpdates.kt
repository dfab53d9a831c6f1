package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.ChangelogFormat
import com.allavel.launcher.content.Changelogs
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.install.ModpackException
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.features.modpacks.mrpack.MrpackFormat
import com.allavel.launcher.features.packchanges.PackChangeRecorder
import com.allavel.launcher.features.restorepoints.RestoreReason
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import java.util.concurrent.CancellationException

/**
 * App-scoped check-and-update for modpack instances. Knows which pack each instance came from and
 * which version is installed, lists the provider's versions (Modrinth or CurseForge behind one
 * shape), and — via [update] — runs the update as a background task.
 *
 * Check results are cached per instance for [CACHE_MS] unless a refresh is forced.
 */
class ModpackUpdates(private val services: AppServices) {

    val updater = ModpackUpdater(
        downloader = services.downloader,
        instances = services.instances,
        content = services.content,
        installer = services.modpacks.installer,
        trash = services.trash,
        workDir = services.paths.tmp.resolve("modpacks"),
    )

    /** Last check result per instance id. */
    private val _checks = MutableStateFlow<Map<String, PackCheck>>(emptyMap())
    val checks: StateFlow<Map<String, PackCheck>> = _checks.asStateFlow()

    /** Versions of the pack an instance came from, as listed by its provider. */
    suspend fun versions(origin: ModpackOrigin): List<PackVersion> = when (origin.provider) {
        ContentProvider.MODRINTH -> PackVersions.ofModrinth(services.modrinth.versions(origin.projectId))
        // A non-numeric projectId throws here. Only the first 50 files are listed. Inside check,
        // either failure ends up as PackCheck.Failed.
        ContentProvider.CURSEFORGE ->
            PackVersions.ofCurseForge(services.curseforgeApi.files(origin.projectId.toInt(), pageSize = 50).data)
    }

    /**
     * The result is remembered. No network unless forced, the installed version changed or the
     * cached result is older than [CACHE_MS]. A remote failure doesn't propagate — it's recorded as
     * [PackCheck.Failed].
     */
    suspend fun check(instance: Instance, force: Boolean = false): PackCheck? {
        // Instances that did not come from a modpack get no check and leave the cache unchanged.
        val origin = instance.modpack ?: return null
        val cached = _checks.value[instance.id]
        // A cached result is reused only if it was taken for the version installed now and is
        // younger than CACHE_MS. Failed results are cached too, so a failing provider is not
        // retried until they expire or force is set.
        if (!force && cached != null &&
            cached.versionId == origin.versionId &&
            System.currentTimeMillis() - cachedAt(cached) < CACHE_MS
        ) return cached
        val result = try {
            val versions = versions(origin)
            PackCheck.Loaded(
                versionId = origin.versionId,
                versions = versions,
                latest = PackVersions.latest(versions, origin.versionId, instance.minecraftVersion),
                at = System.currentTimeMillis(),
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller ends the check instead of being stored as a
            // PackCheck.Failed.
            throw e
        } catch (e: Exception) {
            PackCheck.Failed(origin.versionId, e.toUiText(), System.currentTimeMillis())
        }
        _checks.update { it + (instance.id to result) }
        return result
    }

    /** Changelog entries between the installed version and [target], fetched in parallel. */
    suspend fun changelogs(
        instance: Instance,
        versions: List<PackVersion>,
        target: PackVersion,
    ): List<VersionChangelog> = coroutineScope {
        // Inside coroutineScope, if one fetch fails, the others are cancelled and the error
        // reaches the caller.
        Changelogs.between(versions, { it.id }, instance.modpack?.versionId, target.id).map { v ->
            async {
                // CurseForge versions fetch their changelog as HTML, one request per version.
                // Modrinth versions already carry Markdown. A blank text becomes null either way.
                val cf = v.curseforge
                if (cf == null) {
                    VersionChangelog(v.id, v.number, v.changelog?.takeIf { it.isNotBlank() }, ChangelogFormat.MARKDOWN)
                } else {
                    val html = services.curseforgeApi.changelog(cf.modId, cf.id)
                    VersionChangelog(v.id, v.number, html.takeIf { it.isNotBlank() }, ChangelogFormat.HTML)
                }
            }
        }.awaitAll()
    }

    /**
     * Runs the update as a background task under [taskKey] and returns its job. The task fails
     * while the instance is running.
     */
    fun update(instance: Instance, target: PackVersion): Job {
        // This throws before any task is launched, so no task appears for an instance without a
        // modpack origin.
        val origin = checkNotNull(instance.modpack) { "Instance ${instance.id} has no modpack origin" }
        return services.tasks.launch(
            key = taskKey(instance.id),
            group = "modpack",
            title = UiText.of(ModpackUpdateStrings.updating, instance.name, target.number),
            stage = UiText.of(ModpackUpdateStrings.applying),
        ) { progress ->
            if (instance.id in services.launcher.running.value) {
                // This runs inside the task body, so the instance is checked as running when the
                // task starts, not when update is called.
                throw UserFacingException(UiText.of(ModpackUpdateStrings.running))
            }
            val result = updateInPlace(instance.id, origin, target, { stage -> progress.stage(stage) }, progress = progress)
            // Protected files are not counted as kept.
            val kept = result.kept.count { it.reason != KeepReason.PROTECTED }
            TaskDone(
                UiText.of(
                    ModpackUpdateStrings.updated,
                    instance.name, target.number, result.written, result.removed, kept,
                )
            )
        }
    }

    /**
     * One pack update for an instance — the body [update] runs inside its task. With this class's
     * own [updater] it also takes world backups, a restore point and records the pack changes.
     * After success the cached check is dropped. [origin]'s `versionId`/`versionNumber` are stamped
     * from [target].
     */
    suspend fun updateInPlace(
        instanceId: String,
        origin: ModpackOrigin,
        target: PackVersion,
        onStage: (ModpackStage) -> Unit,
        updater: ModpackUpdater = this.updater,
        progress: TaskProgress? = null,
    ): PackUpdateResult {
        // Backups and a restore point only when running with this class's own updater.
        if (updater === this.updater) {
            // Backups and the restore point are taken before the updater touches any file, so a
            // failed update can be rolled back to this state.
            services.worlds.autoBackups.beforeUpdate(instanceId, progress)
            services.restorePoints.checkpoint(instanceId, RestoreReason.MODPACK_UPDATE, target.number)
        }
        // The manifest snapshot is taken before the update runs, so the recorded changes can
        // compare the old state with the new one. With a foreign updater both are null and nothing
        // is recorded.
        val changes = PackChangeRecorder.of(services).takeIf { updater === this.updater }
        val before = changes?.manifestEntries(instanceId)
        // Files written by this update are attributed to the target version, not the installed
        // one.
        val attributedTo = origin.copy(versionId = target.id, versionNumber = target.number)
        return when {
            // Modrinth — `.mrpack`.
            target.modrinth != null -> updater.updateDownloaded(
                instanceId,
                { Mrpack.packDownload(target.modrinth, it) },
                MrpackFormat,
                attributedTo,
                onStage,
            )
            // CurseForge — needs a download URL.
            target.curseforge != null -> {
                // A CurseForge file with no download URL cannot be fetched, so the update stops
                // before the updater runs.
                if (target.curseforge.downloadUrl == null) {
                    throw ModpackException(UiText.of(ModpackUpdateStrings.noPackDownload))
                }
                updater.updateDownloaded(
                    instanceId,
                    { CurseForgeCompat.downloadRequest(target.curseforge, it) },
                    services.curseforge.packFormat,
                    attributedTo,
                    onStage,
                )
            }
            else -> throw ModpackException(UiText.of(ModpackUpdateStrings.noPackDownload))
        }.also {
            // Runs only after a successful update. The cached check described the old version, so
            // the next check fetches again.
            _checks.update { checks -> checks - instanceId }
            // Change history keyed by the previously installed version and the new one.
            changes?.recordModpack(
                instanceId,
                before,
                origin.versionNumber.ifBlank { null },
                target.number,
            )
        }
    }

    /** Stores a check result for an instance. */
    internal fun seed(instanceId: String, check: PackCheck) {
        _checks.update { it + (instanceId to check) }
    }

    /**
     * Both variants carry their own timestamp, and the cache age in check is measured from it.
     */
    private fun cachedAt(check: PackCheck): Long = when (check) {
        is PackCheck.Loaded -> check.at
        is PackCheck.Failed -> check.at
    }

    companion object {
        /**
         * 10 × 60,000 ms = 600,000 ms, which is ten minutes.
         */
        private const val CACHE_MS = 10 * 60_000L

        /** The task id a modpack update of an instance runs under. */
        fun taskKey(instanceId: String): String = "modpack-update:$instanceId"
    }
}
