package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.core.storage.sizeOrZero
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIds
import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Restore points of one instance: its mods (hard-linked where
 * possible), its config files and its launcher state files, taken
 * automatically before content changes or on demand.
 *
 * Restoring swaps `mods/` and `config/` out whole; a `before-restore`
 * point is made first, so a restore can itself be undone. Identical
 * successive automatic points coalesce into one, and old automatic
 * points are removed by [prune].
 */
class RestorePoints(
    val root: Path,
    private val instances: InstanceManager,
    private val trash: Trash,
    private val rules: () -> RestorePointRules,
    private val isRunning: (String) -> Boolean = { false },
    /** Called with the instance id after a restore swapped files and versions. */
    private val rescan: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Bumped after every create, delete and restore. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()
    private val log = LoggerFactory.getLogger(RestorePoints::class.java)
    private val locks = ConcurrentHashMap<String, Any>()

    // One lock object per instance id; computeIfAbsent gives concurrent callers the same object,
    // so make, delete and restore on one instance run one at a time.
    private fun lock(instanceId: String) = locks.computeIfAbsent(instanceId) { Any() }

    private fun dir(instanceId: String): Path {
        require(InstanceIds.isValid(instanceId)) { "Bad instance id: $instanceId" }
        return root.resolve(instanceId)
    }

    private fun pointDir(instanceId: String, pointId: String): Path {
        require(POINT_ID.matches(pointId)) { "Bad restore point id: $pointId" }
        return dir(instanceId).resolve(pointId)
    }

    fun list(instanceId: String): List<RestorePoint> {
        // The instance is looked up first, so an unknown id yields an empty list; the validity
        // check comes before dir so require never throws here.
        val createdAt = instances.get(instanceId)?.createdAt ?: return emptyList()
        if (!InstanceIds.isValid(instanceId)) return emptyList()
        val base = dir(instanceId)
        if (!Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return Files.list(base).use { it.toList() }
            // Only folders named like a point id become visible points.
            .filter { POINT_ID.matches(it.fileName.toString()) }
            .mapNotNull(::readPoint)
            // Points of an earlier instance under the same id are left out.
            .filter { it.instanceCreatedAt == createdAt }
            .sortedByDescending { it.createdAt }
    }

    private fun readPoint(pointDir: Path): RestorePoint? {
        val point = runCatching {
            prettyJson.decodeFromString(
                RestorePoint.serializer(),
                Files.readString(pointDir.resolve(POINT_JSON)),
            )
        }.getOrNull() ?: return null
        // A point whose id differs from its folder name is ignored.
        return point.takeIf { it.id == pointDir.fileName.toString() }
    }

    /**
     * Makes an automatic point before an install plan changes any
     * file, labelled after what is going in.
     */
    suspend fun beforeContentChange(plan: InstallPlan) {
        // Also keeps first() below from throwing on an empty plan.
        if (plan.items.isEmpty()) return
        // An update when every item replaces something.
        val update = plan.items.all { it.replaces.isNotEmpty() }
        val project = plan.items.first().candidate.projectTitle
        // Three items titled after "Sodium" give the label "Sodium +2".
        val label = if (plan.items.size > 1) "$project +${plan.items.size - 1}" else project
        checkpoint(
            plan.instanceId,
            if (update) RestoreReason.UPDATE else RestoreReason.INSTALL,
            label,
        )
    }

    /**
     * Captures the current state if automatic points are enabled, and
     * does nothing otherwise. A failure is logged and never stops the
     * caller's action.
     */
    suspend fun checkpoint(
        instanceId: String,
        reason: RestoreReason,
        label: String = "",
    ): RestorePoint? {
        // Rules are read once, so enabled, automatic and keep come from the same settings
        // snapshot.
        val r = rules()
        if (!r.enabled || !r.automatic) return null
        return try {
            // The copying runs on the IO dispatcher.
            withContext(Dispatchers.IO) { make(instanceId, reason, label, r.keep) }
        } catch (e: Exception) {
            log.warn("Could not make a restore point of {} before {}: {}", instanceId, reason, e.toString())
            null
        }
    }

    /** The manual path, for the "create restore point now" button. */
    suspend fun create(instanceId: String, label: String = ""): RestorePoint? =
        withContext(Dispatchers.IO) { make(instanceId, RestoreReason.MANUAL, label, rules().keep) }

    internal fun make(
        instanceId: String,
        reason: RestoreReason,
        label: String,
        keep: Int,
    ): RestorePoint? = synchronized(lock(instanceId)) {
        val instance = instances.get(instanceId) ?: return null
        // Transient instances never get points.
        if (instances.isTransient(instanceId) || !InstanceIds.isValid(instanceId)) return null
        val gameDir = instances.gameDir(instanceId)
        val modsDir = gameDir.resolve(MODS)
        val configDir = gameDir.resolve(CONFIG)
        // A linked mods or config folder is not copied into a point.
        if (FileLinks.isLink(modsDir) || FileLinks.isLink(configDir)) {
            log.info("Not making a restore point of {}: its mods or config folder is a link", instanceId)
            return null
        }
        // list is sorted newest first, so its first entry is the newest point.
        val existing = list(instanceId)
        val newest = existing.firstOrNull()
        val now = clock()

        // Consecutive automatic install/update points within
        // COALESCE_MS fold into the newest one. Manual and
        // before-restore points are never folded.
        if (
            newest != null && newest.automatic && now - newest.createdAt < COALESCE_MS &&
            reason in COALESCING && newest.reason in COALESCING
        ) {
            // A folded point returns without copying and without bumping changes.
            return newest
        }

        val mods = FileTrees.listFiles(modsDir)
        val configs = FileTrees.listFiles(configDir)
        // Sum of file sizes; more than MAX_CONFIG_BYTES or MAX_CONFIG_FILES files leaves config
        // out of the point and out of the fingerprint.
        val configBytes = configs.sumOf { configDir.resolve(it).sizeOrZero() }
        val configSkipped = configBytes > MAX_CONFIG_BYTES || configs.size > MAX_CONFIG_FILES
        val launcherFiles = launcherFiles(gameDir)
        // A manual request still makes a point of an instance that has no mods and no captured
        // config.
        if (mods.isEmpty() && (configs.isEmpty() || configSkipped) && reason != RestoreReason.MANUAL) {
            // An empty instance is only captured on explicit request.
            return null
        }

        val fingerprint = fingerprint(
            instance = instance,
            modsDir = modsDir,
            mods = mods,
            configDir = configDir.takeUnless { configSkipped },
            configs = configs,
            launcherDir = gameDir.resolve(LAUNCHER_DIR),
            launcherFiles = launcherFiles,
        )
        // Manual points skip this check and always copy, even when nothing changed.
        if (newest != null && reason != RestoreReason.MANUAL && newest.fingerprint == fingerprint) {
            // Identical content: no copy.
            return newest
        }

        val base = dir(instanceId)
        Files.createDirectories(base)
        // With now = 1234567890123 the id is `p1234567890123`; if that folder exists,
        // `p1234567890123-2`, then `-3`, and so on.
        var id = "p$now"
        var suffix = 2
        while (Files.exists(base.resolve(id), LinkOption.NOFOLLOW_LINKS)) id = "p$now-${suffix++}"

        // The leading dot and `.tmp` keep the staging folder from matching POINT_ID, so list never
        // shows a half-made point.
        val staging = base.resolve(".$id.tmp")
        var copied = 0L
        try {
            for (rel in mods) {
                // A hard link adds 0, so storageBytes counts only bytes that were really copied.
                copied += hardIfPossible(modsDir.resolve(rel), staging.resolve(MODS).resolve(rel))
            }
            if (!configSkipped) {
                for (rel in configs) {
                    copied += copyPreserved(configDir.resolve(rel), staging.resolve(CONFIG).resolve(rel))
                }
            }
            for (name in launcherFiles) {
                copied += copyPreserved(
                    gameDir.resolve(LAUNCHER_DIR).resolve(name),
                    staging.resolve(LAUNCHER_COPY).resolve(name),
                )
            }
            val point = RestorePoint(
                id = id,
                createdAt = now,
                reason = reason,
                label = label.take(MAX_LABEL),
                instanceCreatedAt = instance.createdAt,
                minecraftVersion = instance.minecraftVersion,
                loader = instance.loader,
                loaderVersion = instance.loaderVersion,
                modpack = instance.modpack,
                lockedContent = instance.lockedContent,
                mods = mods.size,
                configFiles = if (configSkipped) 0 else configs.size,
                copiedBytes = copied,
                configSkipped = configSkipped,
                fingerprint = fingerprint,
            )
            // Needed when no file was copied at all, so point.json has a folder to go into.
            Files.createDirectories(staging)
            Files.writeString(staging.resolve(POINT_JSON), prettyJson.encodeToString(RestorePoint.serializer(), point))
            // ATOMIC_MOVE: the point either exists completely or not
            // at all, never without its point.json.
            Files.move(staging, base.resolve(id), StandardCopyOption.ATOMIC_MOVE)
            log.info(
                "Restore point {} of {} ({}, {} mods, {} config files, {} bytes copied)",
                id, instanceId, reason, point.mods, point.configFiles, copied,
            )
            // The new point is counted with the earlier list, so it takes one of the keep slots
            // itself.
            prune(instanceId, listOf(point) + existing, keep)
            _changes.update { it + 1 }
            return point
        } finally {
            // After the move nothing is left here; after a failure the
            // half-made staging folder goes.
            FileTrees.deleteRecursively(staging, true)
        }
    }

    /**
     * Keeps the [keep] newest automatic points, at least one. Manual
     * points are never pruned.
     */
    private fun prune(instanceId: String, points: List<RestorePoint>, keep: Int) {
        // With keep = 5 and seven automatic points, the two oldest are deleted; keep = 0 is
        // treated as 1.
        points.filter { it.automatic }
            .sortedByDescending { it.createdAt }
            .drop(keep.coerceAtLeast(1))
            .forEach {
                // A failed delete is only logged; the new point is still returned.
                runCatching { FileTrees.deleteRecursively(pointDir(instanceId, it.id)) }
                    .onFailure { e ->
                        log.warn("Could not delete old restore point {} of {}: {}", it.id, instanceId, e.toString())
                    }
            }
    }

    /** Manual removal. A failure propagates to the caller. */
    suspend fun delete(instanceId: String, pointId: String) {
        withContext(Dispatchers.IO) {
            // The same lock that guards `make`.
            synchronized(lock(instanceId)) {
                // pointDir rejects an id that does not match POINT_ID with
                // IllegalArgumentException.
                FileTrees.deleteRecursively(pointDir(instanceId, pointId))
            }
            _changes.update { it + 1 }
        }
    }

    /**
     * Deletes restore point folders whose instance no longer exists.
     * Ids of instances that are still in the trash keep their points.
     * Returns the number of folders deleted.
     */
    fun sweepOrphans(): Int {
        if (!Files.isDirectory(root)) return 0
        val live = instances.instances.map { it.id }.toHashSet()
        val trashed = trash.items()
            .filter { it.category == "instances" }
            .mapTo(HashSet()) { it.name }
        // Every entry under root named neither after a live instance nor after a trashed one is
        // deleted; only successful deletions are counted.
        return Files.list(root).use { it.toList() }.count { entry ->
            val id = entry.fileName.toString()
            id !in live && id !in trashed &&
                runCatching { FileTrees.deleteRecursively(entry) }.isSuccess
        }
    }

    // ---- restore ---------------------------------------------------

    /**
     * Swaps the instance's `mods/` and `config/` folders for the
     * point's. The current folders go to the trash, and a
     * before-restore point is made first, so the restore can be
     * undone by restoring that point.
     *
     * Returns the before-restore point; null when none was made or it
     * is the restored point itself.
     */
    suspend fun restore(instanceId: String, pointId: String): RestorePoint? {
        return withContext(Dispatchers.IO) {
            // Files must not be swapped under a running game.
            if (isRunning(instanceId)) throw UserFacingException(UiText.of(RestorePointStrings.closeGameFirst))
            val restored = synchronized(lock(instanceId)) {
                val instance = instances.require(instanceId)
                val dir = pointDir(instanceId, pointId)
                // A point of an earlier instance under the same id counts as missing.
                val point = readPoint(dir)?.takeIf { it.instanceCreatedAt == instance.createdAt }
                    ?: throw UserFacingException(UiText.of(RestorePointStrings.missing))
                val gameDir = instances.gameDir(instanceId)
                // Staging sits inside the launcher folder, but launcherFiles only takes regular
                // `.json` files, so this folder is never captured as a launcher state file by the
                // before-restore point.
                val staging = gameDir.resolve(LAUNCHER_DIR).resolve("restore-$pointId")
                var before: RestorePoint? = null
                try {
                    // Clears a staging folder left behind by an earlier failed restore.
                    FileTrees.deleteRecursively(staging)
                    // Everything is materialized into staging before the before-restore point and
                    // before any swap, so an unreadable point fails while the live folders are
                    // still untouched.
                    materialize(dir.resolve(MODS), staging.resolve(MODS))
                    if (!point.configSkipped) {
                        // Config files are copied, not hard linked: they
                        // get edited in place.
                        materialize(dir.resolve(CONFIG), staging.resolve(CONFIG), link = false)
                    }
                    materialize(dir.resolve(LAUNCHER_COPY), staging.resolve(LAUNCHER_COPY), link = false)
                    // make takes the same per-instance lock that is already held here; JVM
                    // monitors are reentrant, so the nested call does not deadlock. Its
                    // fingerprint check can hand back the restored point itself as the newest, and
                    // takeIf turns that into null.
                    before = make(instanceId, RestoreReason.BEFORE_RESTORE, point.label, rules().keep)
                        ?.takeIf { it.id != point.id }
                    swap(instanceId, gameDir.resolve(MODS), staging.resolve(MODS))
                    if (!point.configSkipped) {
                        swap(instanceId, gameDir.resolve(CONFIG), staging.resolve(CONFIG))
                    }
                    // Launcher state files are copied on top, not swapped.
                    val saved = staging.resolve(LAUNCHER_COPY)
                    // Names are read from the staged copy, whose root is the launcher copy itself.
                    for (name in launcherFiles(saved, true)) {
                        copyPreserved(saved.resolve(name), gameDir.resolve(LAUNCHER_DIR).resolve(name))
                    }
                } finally {
                    FileTrees.deleteRecursively(staging, true)
                }
                // The version change and the modpack and locked content come after the files are
                // in place.
                val versionChanged = instance.minecraftVersion != point.minecraftVersion ||
                    instance.loader != point.loader ||
                    instance.loaderVersion != point.loaderVersion
                if (versionChanged) {
                    instances.changeVersion(instanceId, point.minecraftVersion, point.loader, point.loaderVersion)
                }
                instances.update(instanceId) {
                    it.copy(modpack = point.modpack, lockedContent = point.lockedContent)
                }
                log.info("Restored {} to restore point {}", instanceId, pointId)
                before
            }
            // The displayed state changes as a whole; re-read it.
            rescan(instanceId)
            _changes.update { it + 1 }
            restored
        }
    }

    private fun materialize(from: Path, to: Path, link: Boolean = true) {
        // Created even when the source is empty, so swap installs an empty folder rather than
        // none.
        Files.createDirectories(to)
        for (rel in FileTrees.listFiles(from)) {
            if (link) hardIfPossible(from.resolve(rel), to.resolve(rel))
            else copyPreserved(from.resolve(rel), to.resolve(rel))
        }
    }

    /**
     * Replaces [current] with [staged]. The current folder goes to the
     * trash and is put back if the move fails.
     */
    private fun swap(instanceId: String, current: Path, staged: Path) {
        if (FileLinks.isLink(current)) {
            throw UserFacingException(UiText.of(RestorePointStrings.linkedFolder, current.fileName.toString()))
        }
        val trashed = if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            // The trashed folder is named after the instance and the folder, for example
            // `<id>-mods`.
            trash.move(current, TRASH_CATEGORY, "$instanceId-${current.fileName}")
        } else {
            null
        }
        try {
            FileTrees.move(staged, current)
        } catch (e: Exception) {
            if (trashed != null) {
                // A failed put-back is attached to the move's exception as suppressed; the move's
                // exception is what propagates.
                runCatching { trash.restore(trashed, current, TRASH_CATEGORY) }
                    .onFailure { e.addSuppressed(it) }
            }
            throw e
        }
    }

    // ---- copying ---------------------------------------------------

    /** Hard-links with a copy fallback. Returns the really copied bytes. */
    private fun hardIfPossible(from: Path, to: Path): Long {
        Files.createDirectories(to.parent)
        return try {
            // The link appears at `to` and shares its content with `from`; where linking fails,
            // for example across file systems, the file is copied instead.
            Files.createLink(to, from)
            0
        } catch (e: Exception) {
            copyPreserved(from, to)
        }
    }

    /**
     * Copies a single file with its attributes, without following
     * links. Returns the size of the copy.
     */
    private fun copyPreserved(
        from: Path,
        to: Path,
    ): Long {
        Files.createDirectories(to.parent)
        Files.copy(
            from,
            to,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES,
            LinkOption.NOFOLLOW_LINKS,
        )
        return to.sizeOrZero()
    }

    // ---- fingerprint -----------------------------------------------

    /**
     * SHA-256 over the instance's versions, modpack and locked content
     * and the name, size and modification time of every captured file.
     */
    private fun fingerprint(
        instance: Instance,
        modsDir: Path,
        mods: List<String>,
        configDir: Path?,
        configs: List<String>,
        launcherDir: Path,
        launcherFiles: List<String>,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field group ends in a newline, so adjacent entries cannot run together into the
        // same bytes.
        fun line(text: String) = digest.update("$text\n".toByteArray())
        fun entry(tag: String, rel: String, file: Path) {
            // Size and modification time stand in for the content.
            val size = file.sizeOrZero()
            // An unreadable modification time counts as 0.
            val mtime = runCatching {
                Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis()
            }.getOrDefault(0L)
            line("$tag|$rel|$size|$mtime")
        }
        // lockedContent is sorted, so its order does not change the hash.
        line(
            "v|${instance.minecraftVersion}|${instance.loader}|${instance.loaderVersion}|" +
                "${instance.modpack?.versionId}|${instance.lockedContent.sorted()}",
        )
        mods.forEach { entry("m", it, modsDir.resolve(it)) }
        // Null when config is skipped, so config files then do not affect the fingerprint.
        configDir?.let { dir ->
            configs.forEach { entry("c", it, dir.resolve(it)) }
        }
        launcherFiles.forEach { entry("l", it, launcherDir.resolve(it)) }
        // Lowercase hex of the 32-byte digest, 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Names of the launcher state files that belong in a point: the
     * small `.json` files directly in the launcher folder of [dir], or
     * in [dir] itself when [root] is set.
     */
    private fun launcherFiles(
        dir: Path,
        root: Boolean = false,
    ): List<String> {
        val folder = if (root) dir else dir.resolve(LAUNCHER_DIR)
        // A missing or linked launcher folder contributes no files.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS) || FileLinks.isLink(folder)) {
            return emptyList()
        }
        return Files.list(folder).use { it.toList() }
            .filter {
                Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) &&
                    it.fileName.toString().endsWith(".json") &&
                    it.sizeOrZero() <= MAX_LAUNCHER_FILE
            }
            .map { it.fileName.toString() }
            .sorted()
    }

    companion object {
        /** Trash category of the folders a restore swaps out. */
        const val TRASH_CATEGORY = "restore"

        private const val MODS = "mods"

        private const val CONFIG = "config"

        private const val LAUNCHER_DIR = ".allavel"

        /** Folder of a point that holds its launcher state files. */
        private const val LAUNCHER_COPY = "launcher"

        private const val POINT_JSON = "point.json"

        private const val MAX_LABEL = 120

        /**
         * The folder names of points: `p` and a decimal epoch,
         * optionally with a collision suffix.
         */
        private val POINT_ID = Regex("""^p[0-9]{1,15}(-[0-9]{1,4})?$""")

        /** Config beyond this size or file count is left out of a point. */
        const val MAX_CONFIG_BYTES: Long = 64L * 1024 * 1024
        const val MAX_CONFIG_FILES = 20_000

        /** Larger launcher state files are not carried into a point. */
        private const val MAX_LAUNCHER_FILE: Long = 4L * 1024 * 1024

        /** Window in which successive automatic points fold into one. */
        const val COALESCE_MS = 60_000L

        /** Reasons that fold into one another within [COALESCE_MS], when
         *  both the new and the previous point have one of them. */
        private val COALESCING = setOf(RestoreReason.INSTALL, RestoreReason.UPDATE)

        /** The retention choices the settings offer. */
        val KEEP_CHOICES = listOf(5, 10, 20)

        /** Current rules from the launcher settings. */
        fun rules(services: AppServices): RestorePointRules = services.settings.current.let {
            RestorePointRules(
                enabled = it.isEnabled(BetaFeature.RESTORE_POINTS),
                automatic = it.autoRestorePoints,
                keep = it.restorePointsKeep,
            )
        }
    }
}

/**
 * Reads the restore-point service from the container, wiring the instance
 * store, trash, rules, running-instance set and a content rescan.
 * Restore points live under `paths.root/restore-points`.
 */
public val AppServices.restorePoints: RestorePoints
    get() = feature(RestorePoints::class) {
        val restorePointsDir = paths.root.resolve("restore-points")

        // isRunning reads launcher.running.value on each call, so it sees the running set at that
        // moment, not at wiring time.
        RestorePoints(
            root = restorePointsDir,
            instances = instances,
            trash = trash,
            rules = { RestorePoints.rules(this) },
            isRunning = { id: String -> id in launcher.running.value },
            rescan = { id ->
                // A failed scan is ignored; the rescan is best effort.
                runCatching { content.scan(id) }
            },
        )
    }
