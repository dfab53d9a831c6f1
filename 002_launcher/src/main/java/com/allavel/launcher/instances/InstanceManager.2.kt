package com.allavel.launcher.instances

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * Owns the library: the list of instances, their folders and tags, and each instance's game directory.
 *
 * Every instance gets its own directory under `instances/<id>`; shared content lives in the
 * launcher-level [LauncherPaths.shared] tree.
 */
class InstanceManager(
    private val paths: LauncherPaths,
    private val trash: Trash = Trash(paths.trash),
    /**
     * Whether the AllaVel client supports a given `(minecraftVersion, loader)`.
     * The default declines everything.
     */
    private val clientSupported: (String, LoaderType) -> Boolean = { _, _ -> false },
) {
    private val log = LoggerFactory.getLogger(InstanceManager::class.java)

    private val store = JsonFileStore<InstancesFile>(
        file = paths.instancesFile,
        serializer = InstancesFile.serializer(),
        lastGoodFile = lastGoodFile(paths),
        default = ::InstancesFile,
    )

    /** The library as it stands on disk. */
    val state: StateFlow<InstancesFile> = store.state

    /** Instances that live for one session only; never written to `instances.json`. */
    private val transientInstances = ConcurrentHashMap<String, Instance>()

    /**
     * The side-lined copy of a corrupt `instances.json` from the last load, or `null`.
     */
    val listCorruptBackup: Path? get() = store.corruptBackup

    val instances: List<Instance> get() = store.value.instances
    val folders: List<InstanceFolder> get() = store.value.folders
    val tags: List<InstanceTag> get() = store.value.tags

    /** Instance by id, or `null`. Checks transient (ephemeral-session) instances too. */
    fun get(id: String): Instance? =
        store.value.instances.firstOrNull { it.id == id } ?: transientInstances[id]

    fun require(id: String): Instance = get(id) ?: throw NoSuchElementException("Instance $id does not exist")

    /** The instance's game directory — mods, config, saves, settings. Not necessarily already created. */
    fun gameDir(id: String): Path = paths.instanceDir(id)

    /**
     * Create an instance. The id is derived from the name and suffixed until it does not collide
     * with a live instance *or* an existing directory.
     */
    fun create(request: NewInstance): Instance {
        // A blank name falls back to the Minecraft version, so "  " with "1.20.1" gives the name
        // "1.20.1" and the id "1-20-1".
        val name = request.name.trim().ifEmpty { request.minecraftVersion }
        val instance = Instance(
            id = reserveId(name),
            name = name,
            minecraftVersion = request.minecraftVersion,
            loader = request.loader,
            loaderVersion = request.loaderVersion.takeIf { request.loader != LoaderType.VANILLA },
            folderId = request.folderId?.takeIf { f -> folders.any { it.id == f } },
            icon = request.icon,
            createdAt = System.currentTimeMillis(),
            allavelClient = clientSupported(request.minecraftVersion, request.loader) && (request.allavelClient ?: true),
        )
        // reserveId already created this directory, so this call has no effect when it still
        // exists.
        Files.createDirectories(gameDir(instance.id))
        store.update { it.copy(instances = it.instances + instance) }
        log.info(
            "Created instance {} ({} {} {})",
            instance.id, instance.minecraftVersion, instance.loader, instance.loaderVersion ?: "",
        )
        return instance
    }

    /**
     * Creates an instance and lets [prepare] fill its game directory before it is added to the
     * library. If [prepare] fails, the reserved directory is removed again and the error rethrown.
     */
    suspend fun createPrepared(
        request: NewInstance,
        prepare: suspend (draft: Instance, gameDir: Path) -> Instance,
    ): Instance {
        val name = request.name.trim().ifEmpty { request.minecraftVersion }
        val id = reserveId(name)
        val draft = Instance(
            id = id,
            name = name,
            minecraftVersion = request.minecraftVersion,
            loader = request.loader,
            loaderVersion = request.loaderVersion.takeIf { request.loader != LoaderType.VANILLA },
            folderId = request.folderId?.takeIf { f -> folders.any { it.id == f } },
            icon = request.icon,
            createdAt = System.currentTimeMillis(),
            allavelClient = clientSupported(request.minecraftVersion, request.loader) && (request.allavelClient ?: true),
        )
        val ready = try {
            // The id is forced back to the reserved one, so prepare cannot move the instance away
            // from the directory it filled.
            prepare(draft, gameDir(id)).copy(id = id)
        } catch (e: Throwable) {
            // The catch also sees CancellationException. NonCancellable lets the cleanup finish in
            // a cancelled coroutine before the same error is rethrown.
            withContext(NonCancellable) {
                FileTrees.deleteRecursively(gameDir(id), true)
                // A failure here is swallowed so it cannot replace the error being rethrown.
                runCatching { Files.deleteIfExists(paths.customIcon(id)) }
            }
            throw e
        }
        store.update { it.copy(instances = it.instances + ready) }
        log.info(
            "Created prepared instance {} ({} {} {})",
            id, ready.minecraftVersion, ready.loader, ready.loaderVersion ?: "",
        )
        return ready
    }

    /** Where the custom-picture icon for instance [id] lives (may not exist). */
    fun customIconPath(id: String): Path = paths.customIcon(id)

    fun update(id: String, transform: (Instance) -> Instance): Instance {
        // Forcing the id back means a transform can never re-key an instance.
        fun Instance.applied() = transform(this).copy(id = id)
        // Transient instances are updated first; computeIfPresent returns null when the id is
        // absent, and the persisted list is tried next.
        transientInstances.computeIfPresent(id) { _, instance -> instance.applied() }?.let { return it }
        return store.modify { file ->
            var result: Instance? = null
            val updated = file.instances.map {
                if (it.id != id) it else {
                    it.applied().also { next -> result = next }
                }
            }
            file.copy(instances = updated) to result
        } ?: throw NoSuchElementException("Instance $id does not exist")
    }

    // A blank name keeps the current one.
    fun rename(id: String, name: String) =
        update(id) { it.copy(name = name.trim().ifEmpty { it.name }) }

    fun moveToFolder(id: String, folderId: String?) =
        update(id) { it.copy(folderId = folderId?.takeIf { f -> folders.any { it.id == f } }) }

    fun updateSettings(id: String, transform: (InstanceSettings) -> InstanceSettings) =
        update(id) { it.copy(settings = transform(it.settings)) }

    /**
     * Change the Minecraft version and/or loader in place. The installed version id is cleared,
     * and the AllaVel-client flag is re-derived for the new combination.
     */
    fun changeVersion(
        id: String,
        minecraftVersion: String,
        loader: LoaderType,
        loaderVersion: String?,
    ): Instance = update(id) {
        // The loader version is dropped for vanilla. The client flag is reset to "on when
        // supported", so an earlier manual opt-out is not kept.
        it.copy(
            minecraftVersion = minecraftVersion,
            loader = loader,
            loaderVersion = if (loader == LoaderType.VANILLA) null else loaderVersion,
            installedVersionId = null,
            allavelClient = clientSupported(minecraftVersion, loader),
        )
    }

    /**
     * Turn the AllaVel client on or off for an instance. It stays off for combinations the client
     * does not support.
     */
    fun setAllavelClient(id: String, enabled: Boolean) = update(id) {
        it.copy(allavelClient = enabled && clientSupported(it.minecraftVersion, it.loader))
    }

    /**
     * Lock or unlock a content entry by [key]. The key is stored as given; this class does not
     * interpret it.
     */
    fun setContentLocked(id: String, key: String, locked: Boolean) = update(id) {
        it.copy(
            lockedContent = if (locked) it.lockedContent + key else it.lockedContent - key,
        )
    }

    fun setIcon(id: String, icon: String) = update(id) { it.copy(icon = icon) }

    /** Adopt a custom picture as the icon (copied into the launcher's icons store). */
    fun setCustomIcon(id: String, png: Path): Instance {
        Files.createDirectories(paths.icons)
        // The picture is copied before the record changes and overwrites any earlier custom icon
        // for this id.
        Files.copy(png, paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING)
        return update(id) { it.copy(icon = "custom") }
    }

    /**
     * Duplicate an instance, its mods, configs and options included, as a new independent instance.
     *
     * If the copy fails or is cancelled, the half-finished destination is deleted before the error
     * propagates.
     *
     * @param copySuffix how a copy is named — resources own the phrasing, this class stays locale-free.
     */
    suspend fun duplicate(
        id: String,
        copySuffix: String,
        excludeTopLevel: Set<String> = emptySet(),
        onProgress: (filesCopied: Long, bytesCopied: Long) -> Unit = { _, _ -> },
    ): Instance = withContext(Dispatchers.IO) {
        val source = require(id)
        val newName = "${source.name} $copySuffix"
        // reserve (and create) the directory before the copy starts — nothing else may claim it
        val newId = reserveId(newName)
        // The copy keeps settings, tags, folder and icon but starts with no launches and zero
        // playtime.
        val copy = source.copy(
            id = newId,
            name = newName,
            createdAt = System.currentTimeMillis(),
            lastLaunchAt = null,
            playtimeSeconds = 0,
        )
        try {
            val from = gameDir(id)
            val plan = InstanceCopy.plan(from, excludeTopLevel)
            InstanceCopy.copy(
                from,
                gameDir(newId),
                plan,
                onProgress,
                FileTrees.LinkCopy.relinkInside(paths.shared),
            )
            // Only a custom icon whose file still exists is copied; otherwise the copy keeps the
            // "custom" marker without a file.
            if (source.icon == "custom" && Files.exists(paths.customIcon(id))) {
                Files.copy(paths.customIcon(id), paths.customIcon(newId), StandardCopyOption.REPLACE_EXISTING)
            }
            // The library write sits inside the try, so a failed write also removes the copied
            // directory and icon.
            store.update { it.copy(instances = it.instances + copy) }
        } catch (e: Throwable) {
            // drop the partial copy, even when the failure is a cancellation
            withContext(NonCancellable) {
                FileTrees.deleteRecursively(gameDir(newId), true)
                runCatching { Files.deleteIfExists(paths.customIcon(newId)) }
            }
            log.warn("Duplicating {} failed or was cancelled; removed the partial copy {}", id, newId)
            throw e
        }
        log.info("Duplicated instance {} as {}", id, newId)
        copy
    }

    /** Picks a free id for [name] and creates its directory, so no one else can claim it. */
    private fun reserveId(name: String): String = synchronized(this) {
        // Creating the directory is what makes the id taken. newId treats an existing directory as
        // in use, so the id stays reserved before the library lists the instance.
        newId(name).also { Files.createDirectories(gameDir(it)) }
    }

    /**
     * Move an instance's directory to the trash and drop it from the library. Returns the trash
     * folder it was moved to, or `null` when the instance is unknown or its directory was already gone.
     *
     * Shared-folder links inside the directory are removed first so the trash never takes what they
     * point at; a link that cannot be removed is only logged. A custom icon is parked inside the
     * directory (at `.allavel/trashed-icon.png`) so it travels with it. If trashing fails, the icon
     * and the links are put back and the error is rethrown.
     */
    suspend fun delete(id: String): Path? = withContext(Dispatchers.IO) {
        val instance = get(id) ?: return@withContext null
        val dir = gameDir(id)
        // [link, where it pointed] — enough to put every junction back if trashing the directory fails
        val unwound = mutableListOf<Pair<Path, Path>>()
        // Links are unwound before the move so the trash never carries off shared content. A link
        // whose target could not be read is removed but cannot be restored.
        for (link in FileLinks.linksIn(dir)) {
            val target = FileLinks.target(link)
            runCatching { FileLinks.removeLink(link) }
                .onSuccess { if (target != null) unwound.add(link to target) }
                .onFailure { log.warn("Could not remove link {}", link, it) }
        }
        val trashed = try {
            // With no directory the result is null, but the record is still dropped from the
            // library below.
            if (dir.exists()) {
                // A failed park does not stop the deletion. The icon left in place is deleted once
                // the directory is trashed.
                if (paths.customIcon(id).isRegularFile()) runCatching {
                    dir.resolve(LAUNCHER_DIR).createDirectories()
                    Files.move(paths.customIcon(id), dir.resolve(TRASHED_ICON), StandardCopyOption.REPLACE_EXISTING)
                }
                trash.move(
                    dir,
                    TRASH_CATEGORY,
                    instance.id,
                    mapOf(TRASH_META_INSTANCE to launcherJson.encodeToString(Instance.serializer(), instance)),
                )
            } else null
        } catch (e: Throwable) {
            // the directory did not reach the trash, so this instance still exists: give it back its icon and its shared folders
            runCatching { if (dir.resolve(TRASHED_ICON).isRegularFile()) Files.move(dir.resolve(TRASHED_ICON), paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING) }
            // Only links with a known target are recreated; each failure is logged and the rest
            // are still tried.
            for ((link, target) in unwound) runCatching { FileLinks.createDirectoryLink(link, target) }
                .onFailure { log.warn("Could not restore link {}", link, it) }
            throw e
        }
        // After a successful park this finds nothing; otherwise it removes the icon left behind.
        Files.deleteIfExists(paths.customIcon(id))
        store.update { f -> f.copy(instances = f.instances.filterNot { it.id == id }) }
        log.info("Deleted instance {} (moved to {})", id, trashed)
        trashed
    }

    /**
     * Put a trashed instance back: restore its folder and re-add it to the library with its original
     * id when that id is still free.
     */
    suspend fun restore(trashed: Path): Instance = withContext(Dispatchers.IO) {
        val record = trash.record(trashed)
        val json = record?.meta?.get(TRASH_META_INSTANCE)
            ?: throw NoSuchFileException("$trashed is not a restorable instance")
        val saved = launcherJson.decodeFromString(Instance.serializer(), json)
        // the move, the id decision and the library write are one step for concurrent callers
        val restored = synchronized(this@InstanceManager) {
            // The original id is reused only when no persisted or transient instance has it, no
            // directory exists under it and it is still a valid id. Otherwise a fresh slug is
            // built from the saved name, so "pack" may come back as "pack-2".
            val id = if (get(saved.id) == null && !gameDir(saved.id).exists() && InstanceIds.isValid(saved.id)) saved.id else newId(saved.name)
            trash.restore(trashed, gameDir(id), TRASH_CATEGORY)
            val carriedIcon = gameDir(id).resolve(TRASHED_ICON)
            val hasCustomIcon = carriedIcon.isRegularFile() && runCatching {
                Files.createDirectories(paths.icons)
                Files.move(carriedIcon, paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING)
            }.isSuccess
            val instance = saved.copy(
                id = id,
                folderId = saved.folderId?.takeIf { f -> folders.any { it.id == f } },
                // a custom icon whose file did not come back degrades to the default
                icon = if (saved.icon == "custom" && !hasCustomIcon) "cube" else saved.icon,
            )
            store.update { it.copy(instances = it.instances + instance) }
            instance
        }
        log.info("Restored instance {} from the trash", restored.id)
        restored
    }

    /**
     * Re-adopt instance records whose directories exist on disk but which are missing from the
     * library. Only valid ids not already present are accepted; returns the records that were added.
     */
    fun addRecovered(records: List<Instance>): List<Instance> = store.modify { file ->
        val taken = file.instances.mapTo(HashSet()) { it.id }
        // Only valid, unused ids with an existing directory are accepted. distinctBy keeps the
        // first record for each id, and unknown folders are cleared.
        val accepted = records.filter { InstanceIds.isValid(it.id) && it.id !in taken && gameDir(it.id).isDirectory() }
            .distinctBy { it.id }
            .map { it.copy(folderId = it.folderId?.takeIf { f -> file.folders.any { g -> g.id == f } }) }
        file.copy(instances = file.instances + accepted) to accepted
    }

    /** Record a launch (stamps [Instance.lastLaunchAt]) without touching playtime. */
    fun recordLaunch(id: String, at: Long = System.currentTimeMillis()) = update(id) { it.copy(lastLaunchAt = at) }

    /** Add a finished session's [seconds] of play to the instance's cumulative playtime. */
    fun addPlaytime(id: String, seconds: Long) {
        // Zero or negative sessions and unknown ids are ignored silently instead of throwing.
        if (seconds <= 0L || get(id) == null) return
        update(id) { it.copy(playtimeSeconds = it.playtimeSeconds + seconds) }
    }

    /**
     * Record the installed version id for this instance. A no-op when that id is already recorded.
     */
    fun setInstalledVersion(id: String, versionId: String) {
        val instance = get(id)
        // For an unknown id the check is null != versionId, so update runs and throws
        // NoSuchElementException.
        if (instance?.installedVersionId != versionId) update(id) { it.copy(installedVersionId = versionId) }
    }

    /**
     * Register an instance that exists for this process only. It is never written to
     * `instances.json` and never appears in the library.
     */
    fun registerTransient(instance: Instance) {
        // This resolves to the standard-library precondition, not the member require(String). It
        // throws IllegalArgumentException and checks only persisted ids, so an existing transient
        // entry with the same id is overwritten.
        require(store.value.instances.none { it.id == instance.id }) {
            "Instance ${instance.id} already exists"
        }
        transientInstances[instance.id] = instance
    }

    /** Forget a [registerTransient] instance. A no-op for real (persisted) ones. */
    fun removeTransient(id: String) {
        // Persisted ids are never in this map, so removing one changes nothing.
        transientInstances.remove(id)
    }

    fun isTransient(id: String): Boolean = id in transientInstances

    // --- Folders ---

    fun createFolder(name: String): InstanceFolder {
        val folder = InstanceFolder(UUID.randomUUID().toString(), name.trim().ifEmpty { "Folder" })
        store.update { it.copy(folders = it.folders + folder) }
        return folder
    }

    fun renameFolder(id: String, name: String) = store.update { f ->
        f.copy(folders = f.folders.map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it })
    }

    fun setFolderCollapsed(id: String, collapsed: Boolean) = store.update { f ->
        f.copy(folders = f.folders.map { if (it.id == id) it.copy(collapsed = collapsed) else it })
    }

    /** Delete a folder; its instances move to the top level, they are not deleted. */
    fun deleteFolder(id: String) = store.update { f ->
        f.copy(
            folders = f.folders.filterNot { it.id == id },
            instances = f.instances.map { if (it.folderId == id) it.copy(folderId = null) else it },
        )
    }

    fun moveFolder(id: String, delta: Int) = store.update { f ->
        val list = f.folders.toMutableList()
        val from = list.indexOfFirst { it.id == id }
        if (from < 0) return@update f
        // The target is clamped to the list. For [A, B, C], moving C by -5 gives index 0 and the
        // order [C, A, B]. An unknown id leaves the list untouched.
        val to = (from + delta).coerceIn(0, list.lastIndex)
        val item = list.removeAt(from)
        list.add(to, item)
        f.copy(folders = list)
    }

    // --- Tags ---

    fun createTag(name: String, color: TagColor): InstanceTag {
        // The name is cut to 24 characters. A blank name falls back to the colour's enum name in
        // lower case.
        val tag = InstanceTag(UUID.randomUUID().toString(), name.trim().take(24).ifEmpty { color.name.lowercase() }, color)
        store.update { it.copy(tags = it.tags + tag) }
        return tag
    }

    fun updateTag(id: String, name: String, color: TagColor) = store.update { f ->
        f.copy(tags = f.tags.map { if (it.id == id) it.copy(name = name.trim().take(24).ifEmpty { it.name }, color = color) else it })
    }

    /** Delete a tag and strip it from every instance. */
    fun deleteTag(id: String) = store.update { f ->
        f.copy(
            tags = f.tags.filterNot { it.id == id },
            instances = f.instances.map { if (id in it.tags) it.copy(tags = it.tags - id) else it },
        )
    }

    fun setTagged(instanceId: String, tagId: String, tagged: Boolean) = update(instanceId) {
        // Tagging with an unknown tag id leaves the instance unchanged. Untagging is always
        // allowed, so stale tag ids can still be removed.
        if (tagged && tags.none { g -> g.id == tagId }) return@update it
        it.copy(tags = if (tagged) it.tags + tagId else it.tags - tagId)
    }

    // --- Manual ordering ---

    /**
     * Persist a manual order by moving [id] to [index] within the flattened library order.
     * The store keeps the new order and prunes ids that no longer exist.
     */
    fun moveInOrder(id: String, index: Int, current: List<String>) = store.update { f ->
        f.copy(order = LibraryOrder.move(current, id, index).filter { candidate -> f.instances.any { candidate == it.id } })
    }

    /** Most recently launched instances first. */
    fun recent(limit: Int): List<Instance> =
        instances.sortedWith(compareByDescending<Instance> { it.lastLaunchAt ?: 0L }.thenByDescending { it.createdAt })
            .take(limit)

    /** Slug from the name, suffixed until it is free of both instances and directories. */
    private fun newId(name: String): String {
        // The slug is the name in lower case with each run of other characters turned into one
        // dash, trimmed of dashes, then cut to 32 characters. "My Pack!" becomes "my-pack". A name
        // of only symbols becomes "instance".
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(32).ifEmpty { "instance" }
        var candidate = base
        var n = 2
        // This checks only persisted instances and directories on disk, not transient ids. If
        // "my-pack" is taken, the next candidates are "my-pack-2", "my-pack-3" and so on.
        while (instances.any { it.id == candidate } || gameDir(candidate).exists()) candidate = "$base-${n++}"
        return candidate
    }

    companion object {
        /**
         * These strings are stored in trash records. Changing either one makes instances trashed
         * earlier impossible to restore.
         */
        const val TRASH_CATEGORY = "instances"
        const val TRASH_META_INSTANCE = "instance"
        private const val LAUNCHER_DIR = ".allavel"

        /** Inside the game directory, where the custom icon is parked while the instance is in the trash. */
        private const val TRASHED_ICON = "$LAUNCHER_DIR/trashed-icon.png"

        /** The library file's corruption-backup location (single source of truth). */
        fun lastGoodFile(paths: LauncherPaths): Path = paths.instancesFile.resolveSibling("instances.json.last-good")
    }
}
