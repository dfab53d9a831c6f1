package com.allavel.launcher.features.modpacks.update

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CoroutineScope
import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.modpacks.install.ManualResolution
import com.allavel.launcher.features.modpacks.install.ModpackException
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackInstaller
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.OptionalFiles
import com.allavel.launcher.features.modpacks.install.PackFile
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.features.modpacks.install.PackPaths
import com.allavel.launcher.features.modpacks.install.PlannedDownload
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.ModpackOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID

/**
 * Updates an installed modpack in place.
 *
 * Files that change are moved aside rather than deleted, so that a
 * failed update can be put back.
 */
class ModpackUpdater(
    private val downloader: Downloader,
    private val instances: InstanceManager,
    private val content: InstanceContent,
    private val installer: ModpackInstaller,
    private val trash: Trash,
    /**
     * Where downloaded packs and the staging area of an update live.
     */
    private val workDir: Path
) {
    private val log = LoggerFactory.getLogger(ModpackUpdater::class.java)

    /**
     * Where the content of a file the new version writes comes from.
     */
    private sealed interface Source {
        /**
         * Downloaded.
         */
        data class Download(val download: PlannedDownload) : Source

        /**
         * Provided by the user for a manual step.
         */
        data class Copy(val file: Path) : Source

        /**
         * An override, extracted into the staging area.
         */
        data class Staged(val file: Path) : Source
    }

    /**
     * Downloads the pack that [request] describes and updates
     * [instanceId] to it.
     *
     * The pack is written to [workDir], under a name no other download
     * shares, and removed again once the update is over, whatever its
     * outcome.
     */
    suspend fun updateDownloaded(
        instanceId: String,
        request: (target: Path) -> DownloadRequest,
        format: ModpackFormat,
        origin: ModpackOrigin,
        onStage: (ModpackStage) -> Unit = {}
    ): PackUpdateResult {
        // A random name keeps concurrent downloads into workDir apart.
        val target = workDir.resolve("pack-${UUID.randomUUID()}.zip")
        val definition = request(target)

        try {
            downloader.downloadAll(listOf(definition)) { progress ->
                onStage(ModpackStage.DownloadingPack(progress.downloadedBytes, definition.size))
            }
            return update(instanceId, definition.target, format, origin, onStage)
        } finally {
            // NonCancellable makes the deletion run even after a cancellation. It deletes the path
            // the request actually names, which may differ from the one proposed.
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(definition.target) }
        }
    }

    /**
     * Updates [instanceId] to [archive].
     *
     * Either the whole new version lands, or nothing does.
     *
     * Nothing in the game folder is changed until the new version has
     * been read in full and its downloads verified. From then on, a
     * failure puts everything back the way it was, and so does a
     * **cancellation**.
     *
     * Files that the previous version did not write are scanned for the
     * projects they belong to, so that the diff can tell the user's files
     * from the pack's.
     */
    suspend fun update(
        instanceId: String,
        archive: Path,
        format: ModpackFormat,
        origin: ModpackOrigin,
        onStage: (ModpackStage) -> Unit = {}
    ): PackUpdateResult {
        onStage(ModpackStage.Reading)
        val plan = format.plan(archive, onStage)
        installer.check(plan)

        val gameDir = instances.gameDir(instanceId)
        // Without a manifest there is no list of what the previous version wrote, so nothing can
        // be diffed.
        val old = withContext(Dispatchers.IO) { PackManifest.read(gameDir) }
            ?: throw ModpackException(UiText.of(ModpackUpdateStrings.noManifest))

        // A new version can ask for files by hand, too; the answer is
        // verified before anything else happens.
        val resolution = plan.manual?.let { needed ->
            val asked = needed.ask()
            // A wrong manual file fails here, before the staging directory exists or anything is
            // downloaded.
            withContext(Dispatchers.IO) { installer.verify(needed, asked) }
            asked
        } ?: ManualResolution.NONE

        // One directory for everything that is only needed while the
        // update runs: the files extracted for the diff, the downloaded
        // files, and the backups.
        //
        // It is removed at the end, unless it still holds the only copy
        // of the backups.
        val staging = withContext(Dispatchers.IO) {
            Files.createDirectories(workDir.resolve("update-${UUID.randomUUID()}"))
        }
        var keepStaging = false

        try {
            val changes = withContext(Dispatchers.IO) {
                diff(instanceId, gameDir, archive, plan, resolution, old, staging)
            }

            // The slow part: download everything that changes, before the
            // slightest thing in the game folder is touched.
            val pending = changes.writes.mapNotNull { w ->
                (w.file.source as? Source.Download)?.let { w to it.download }
            }
            // Each download gets its own numbered folder, so files sharing a name cannot collide:
            // mods/a.jar and resourcepacks/a.jar become dl/0/a.jar and dl/1/a.jar.
            val requests = pending.mapIndexed { index, (w, file) ->
                val target = staging.resolve("dl").resolve(index.toString())
                    .resolve(w.target.substringAfterLast('/'))
                w to DownloadRequest(file.url, target, file.checksums, file.size)
            }

            val downloaded = try {
                downloader.downloadAll(requests.map { it.second }) { progress ->
                    onStage(ModpackStage.Downloading(progress))
                }
                requests.associate { (w, request) -> w to request.target }
            } catch (failure: DownloadException) {
                // Only checksum mismatches are reported through the pack rules; any other download
                // failure is rethrown unchanged.
                val mismatch = (failure.cause as? ChecksumMismatchException) ?: throw failure
                // If the failed URL matches no planned download, no rule is applied and the
                // failure is rethrown.
                val file = pending.firstOrNull { it.second.url == failure.url }?.second?.path
                if (file != null) {
                    // SHA-1 is the algorithm named when the mismatch does not report one.
                    plan.rules.fail(plan.rules.hashMismatch, file, mismatch.algorithm ?: "SHA-1")
                }
                throw failure
            }

            onStage(ModpackStage.Extracting)

            val journal = Journal(gameDir, staging.resolve("backup"))
            try {
                val instance: Instance = withContext(Dispatchers.IO) {
                    applyPackChanges(changes, journal, downloaded, gameDir, pending, plan, instanceId, resolution, origin)
                }
            } catch (failure: Throwable) {
                // A cancellation rolls back too: closing the screen
                // mid-update must not leave half the pack on disk.
                withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        journal.rollback()
                    } catch (e: Exception) {
                        // The backups are the only way back now.
                        keepStaging = true
                        log.error("Rollback of {} failed; backups kept in {}", instanceId, staging, e)
                    }
                }
                log.warn(
                    "Pack update of {} failed or was cancelled; rolled back {} change(s)",
                    instanceId,
                    journal.changes
                )
                throw failure
            }

            // Nothing has failed: the backups follow what they
            // replace, to the trash.
            val trashed = withContext(NonCancellable + Dispatchers.IO) {
                // With no backups the result carries no trash entry. The saved manifest copy alone
                // does not count.
                if (!journal.hasBackups) return@withContext null
                try {
                    trash.move(journal.backupDir, TRASH_CATEGORY, "$instanceId-${old.files.size}-files")
                } catch (e: Exception) {
                    // If the trash refuses the backups, the staging directory is kept, because it
                    // then holds their only copy.
                    keepStaging = true
                    log.warn("Could not move the backups of {} to the trash", instanceId, e)
                    null
                }
            }

            // Protected files are kept every time, so they are not logged one by one.
            for (file in changes.kept.filter { it.reason != KeepReason.PROTECTED }) {
                log.info("Pack update of {}: kept {} ({})", instanceId, file.path, file.reason)
            }
            log.info(
                "Updated modpack of {} to {} {}: {} written, {} removed, {} kept, backup {}",
                instanceId,
                plan.name,
                plan.version,
                changes.writes.size,
                changes.removals.size,
                changes.kept.size,
                trashed
            )

            return PackUpdateResult(
                changes.writes.size,
                changes.removals.size,
                changes.kept,
                trashed
            )
        } finally {
            // Everything here was only needed while the update ran; it
            // goes, unless it holds the only copy of the backups.
            if (!keepStaging) {
                withContext(NonCancellable + Dispatchers.IO) { staging.toFile().deleteRecursively() }
            }
        }
    }

    /**
     * Works out the difference between what is on the disk and the new
     * version, before anything changes.
     */
    private fun diff(
        instanceId: String,
        gameDir: Path,
        archive: Path,
        plan: ModpackPlan,
        resolution: ManualResolution,
        old: PackManifest,
        staging: Path
    ): PackUpdatePlan {
        // The overrides are extracted into the staging area, to be
        // hashed and compared.
        val overrideDir = staging.resolve("overrides")
        val extracted = ModpackInstaller.extractOverrides(
            archive,
            overrideDir,
            plan.overridePrefixes,
            plan.rules
        )

        // True when optional files are disabled. Only then are optional entries flagged as such
        // below.
        val optional = plan.optionalFiles == OptionalFiles.DISABLED
        val next = linkedMapOf<String, NextFile>()
        fun add(file: NextFile) {
            val item = PackDiff.itemKey(file.path)
                ?: plan.rules.fail(plan.rules.unsafePath, file.path)
            // Two different paths for the same item are refused.
            next[item]?.let { existing ->
                if (existing.path != file.path) {
                    plan.rules.fail(plan.rules.unsafePath, file.path)
                }
            }
            // On a repeated path the later entry wins, so an override replaces a download or
            // manual file at the same path.
            next[item] = file
        }

        for (download in plan.downloads) {
            add(
                NextFile(
                    download.path,
                    download.sha1,
                    PackManifest.projectKey(download),
                    false,
                    download.optional && optional,
                    Source.Download(download)
                )
            )
        }
        for (file in plan.manual?.files.orEmpty()) {
            // Manual files the user did not provide are left out of the new version.
            val source = resolution.provided[file.id] ?: continue
            // The hash is computed from the provided file when the pack gives none.
            val sha1 = file.sha1 ?: Hashing.hashFile(source, "SHA-1")
            add(
                NextFile(
                    file.path,
                    sha1,
                    file.identity?.let { PackManifest.key(it.provider, it.ref.projectId) },
                    false,
                    !file.required && optional,
                    Source.Copy(source)
                )
            )
        }
        for (relative in extracted.distinct()) {
            val source = overrideDir.resolve(relative)
            add(
                NextFile(
                    relative,
                    Hashing.hashFile(source, "SHA-1"),
                    null,
                    true,
                    false,
                    Source.Staged(source)
                )
            )
        }

        // The projects the user now has on disk. Only what the previous
        // version did NOT write decides whether a file belongs to the
        // user: what the pack wrote is diffed next.
        val written = old.files.mapNotNullTo(HashSet()) { PackDiff.itemKey(it.path) }
        val held = HashMap<String, String>()
        for (file in content.scan(instanceId).files) {
            // Backslashes are normalised so that keys match on Windows too.
            val relative = gameDir.relativize(file.path).toString().replace('\\', '/')
            val item = PackPaths.diskKey(relative)?.removeSuffix(".disabled")
            // Files the previous version wrote are skipped here. Stripping ".disabled" makes a
            // disabled copy match its written key.
            if (item in written) continue
            for (provider in ContentProvider.entries) {
                val ref = file.ref(provider) ?: continue
                // If several files on disk carry the same project, the first one scanned is
                // recorded.
                held.putIfAbsent(PackManifest.key(provider, ref.projectId), relative)
            }
        }

        val locked = instances.require(instanceId).lockedContent
        return try {
            PackDiff.compute(old.files, next.values.toList(), { relative: String -> currentFile(gameDir, relative) }, held, locked)
        } catch (e: UnsafePackPathException) {
            plan.rules.fail(plan.rules.unsafePath, e.path)
        }
    }

    /** Commits the prepared changes and records the new pack version. */
    private suspend fun CoroutineScope.applyPackChanges(
        diff: PackUpdatePlan,
        journal: Journal,
        downloaded: Map<PackAction.Write, Path>,
        gameDir: Path,
        downloads: List<Pair<PackAction.Write, PlannedDownload>>,
        plan: ModpackPlan,
        instanceId: String,
        resolution: ManualResolution,
        origin: ModpackOrigin,
    ): Instance {
        for (action in diff.actions) {
            // Cancellation is checked before each action, so a cancelled update stops before changing
            // the next file.
            coroutineContext.ensureActive()
            when (action) {
                is PackAction.Remove -> journal.moveAside(action.path)

                is PackAction.Write -> {
                    // The file this write replaces is moved aside first.
                    action.replaces?.let { journal.moveAside(it) }
                    // getValue throws if a download action has no entry in downloaded. Downloaded and
                    // staged files are moved out of staging, while copies leave their source in place.
                    when (val source = action.file.source) {
                        is Source.Download -> journal.place(downloaded.getValue(action), action.target, move = true)
                        is Source.Staged -> journal.place(source.file, action.target, move = true)
                        is Source.Copy -> journal.place(source.file, action.target, move = false)
                        else -> error("No source for ${action.target}")
                    }
                }
            }
        }
        // A cancel that arrives after the last file is placed still stops before the journal's
        // manifest is saved.
        coroutineContext.ensureActive()
        journal.saveManifest()

        // Written only after all files are in place.
        PackManifest.write(gameDir, diff.manifest)

        // Remember the identities of the downloaded and manually provided files.
        val fromDownloads = downloads.mapNotNull { (_, download) ->
            download.identity?.let { KnownFile(download.sha1, it.provider, it.ref) }
        }
        // Only manual files the user actually provided, and that have both an identity and a SHA-1,
        // are remembered.
        val fromManual = (plan.manual?.files ?: emptyList())
            .filter { resolution.provided.containsKey(it.id) }
            .mapNotNull { file ->
                val identity = file.identity ?: return@mapNotNull null
                KnownFile(file.sha1 ?: return@mapNotNull null, identity.provider, identity.ref)
            }
        content.rememberAll(fromDownloads + fromManual)

        // sameGame needs all three values to match. A loader version change alone still clears
        // installedVersionId and allavelClient.
        return instances.update(instanceId) { instance ->
            val sameGame = instance.minecraftVersion == plan.minecraftVersion &&
                instance.loader == plan.loader &&
                instance.loaderVersion == plan.loaderVersion
            instance.copy(
                modpack = origin.copy(installedAt = System.currentTimeMillis()),
                minecraftVersion = plan.minecraftVersion,
                loader = plan.loader,
                loaderVersion = plan.loaderVersion,
                // A change of game version or loader invalidates the installed version
                // and the Allavel client flag.
                installedVersionId = if (sameGame) instance.installedVersionId else null,
                allavelClient = instance.allavelClient && sameGame,
            )
        }
    }

    companion object {
        /**
         * What carries the backups of an update in the trash.
         */
        const val TRASH_CATEGORY = "modpacks"

        /**
         * What is on the disk for this file, under its name or with a
         * `.disabled` suffix.
         *
         * Null when it is not there at all, or when its path is unsafe.
         */
        fun currentFile(gameDir: Path, rel: String): CurrentFile? {
            // A path that cannot be resolved safely is treated as absent.
            val file = runCatching { Archives.safeResolve(gameDir, rel, 255) }.getOrNull() ?: return null
            if (Files.isRegularFile(file)) {
                // Hashes are lowercased so they compare equal regardless of case.
                return CurrentFile(rel, Hashing.hashFile(file, "SHA-1").lowercase(), true)
            }
            // The disabled form is checked only when the plain file is missing, so the plain file
            // wins if both exist.
            val disabled = file.resolveSibling(file.fileName.toString() + ".disabled")
            if (Files.isRegularFile(disabled)) {
                return CurrentFile(
                    rel + ".disabled",
                    Hashing.hashFile(disabled, "SHA-1").lowercase(),
                    false
                )
            }
            return null
        }
    }

    /**
     * What is gone or replaced in the game folder, so that a failure can
     * put everything back the way it was.
     */
    private class Journal(private val gameDir: Path, val backupDir: Path) {
        private val moved = ArrayList<Pair<Path, Path>>()
        private val placed = ArrayList<Path>()
        private var manifestBackup: Path? = null

        val changes: Int get() = moved.size + placed.size
        /**
         * Only files moved aside count as backups. An update that only adds files has nothing to
         * send to the trash.
         */
        val hasBackups: Boolean get() = moved.isNotEmpty()

        /**
         * Refuses to touch a protected path.
         */
        private fun guard(rel: String) {
            check(!PackPaths.isProtectedKey(PackDiff.itemKey(rel))) { "Refusing to change protected path $rel" }
        }

        fun moveAside(rel: String) {
            guard(rel)
            val source = Archives.safeResolve(gameDir, rel, 255)
            // A file that is already gone is not recorded, so rollback does not recreate it.
            if (!Files.exists(source)) return
            val backup = Archives.safeResolve(backupDir, rel, 255)
            Files.createDirectories(backup.parent)
            Files.move(source, backup)
            moved += source to backup
        }

        fun place(from: Path, rel: String, move: Boolean) {
            guard(rel)
            val target = Archives.safeResolve(gameDir, rel, 255)
            // An existing file goes into the backups before it is overwritten, so rollback can
            // restore it; without this, neither Files.move nor Files.copy would replace it.
            if (Files.exists(target)) moveAside(rel)
            Files.createDirectories(target.parent)
            if (move) Files.move(from, target) else Files.copy(from, target)
            placed.add(target)
        }

        fun saveManifest() {
            val manifestFile = PackManifest.file(gameDir)
            if (!Files.isRegularFile(manifestFile)) return
            // The manifest copy sits beside backupDir, not in it, so it is never sent to the trash
            // with the backups and is removed along with the staging directory.
            val copy = backupDir.resolveSibling("manifest-backup.json")
            Files.copy(manifestFile, copy, StandardCopyOption.REPLACE_EXISTING)
            manifestBackup = copy
        }

        /**
         * Placed files are deleted before any backup returns, because place() moves an existing
         * file aside first; deleting in reverse frees each path so its backup can move back. The
         * manifest is restored last, since PackManifest.write overwrote it and neither list
         * records it.
         */
        fun rollback() {
            // Whole and in this order, or let it fall: a file put on top
            // of an existing one must not swallow the saved version.
            for (file in placed.asReversed()) Files.deleteIfExists(file)
            for ((original, backup) in moved.asReversed()) {
                Files.createDirectories(original.parent)
                Files.move(backup, original, StandardCopyOption.REPLACE_EXISTING)
            }
            manifestBackup?.let { Files.copy(it, PackManifest.file(gameDir), StandardCopyOption.REPLACE_EXISTING) }
        }
    }
}
