package com.allavel.launcher.instances

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns instances, folders, tags and the manual order in one JSON document,
 * with a last-good copy of it kept beside the file.
 */
class InstanceManager(
    private val paths: LauncherPaths,
    private val trash: Trash = Trash(paths.trash),
    private val clientSupported: (minecraft: String, loader: LoaderType) -> Boolean = { _, _ -> false },
) {
    private val store = JsonFileStore(
        file = paths.instancesFile,
        serializer = InstancesFile.serializer(),
        lastGood = lastGoodFile(paths),
        default = { InstancesFile() },
    )

    val state: StateFlow<InstancesFile> = store.state

    /** The backup the store kept of an unreadable instances.json, or null. */
    val listCorruptBackup: Path? get() = store.corruptBackup

    private val log = LoggerFactory.getLogger(InstanceManager::class.java)

    // This reads the store's current value on every access, so the list is never cached here.
    val instances: List<Instance> get() = store.value.instances
    val folders: List<InstanceFolder> get() = store.value.folders
    val tags: List<InstanceTag> get() = store.value.tags

    // A listed instance shadows a transient one with the same id.
    fun get(id: String): Instance? =
        instances.firstOrNull { it.id == id } ?: transient[id]

    fun require(id: String): Instance = get(id) ?: throw NoSuchElementException("Instance $id does not exist")

    /** The game directory of the instance [id]. */
    fun gameDir(id: String): Path = paths.instanceDir(id)

    /** Creates an instance and materialises its game directory. */
    fun create(request: NewInstance): Instance {
        // A blank name falls back to the Minecraft version. For example, "  " with "1.20.1" gives
        // the name "1.20.1" and the id "1-20-1".
        val name = request.name.trim().ifEmpty { request.minecraftVersion }
        val id = reserveId(name)
        val instance = buildInstance(request, id, name)

        // The directory already exists from reserveId, so this only ensures it is present.
        Files.createDirectories(gameDir(instance.id))
        store.update { it.copy(instances = it.instances + instance) }
        log.info("Created instance {} ({} {} {})", instance.id, instance.minecraftVersion, instance.loader, instance.loaderVersion.orEmpty())
        return instance
    }

    /**
     * Builds the instance from [request], calls [prepare] with its game directory and
     * registers the instance [prepare] returns (under the reserved id) only once that
     * succeeds. Any failure or cancellation removes the directory and custom icon and
     * rethrows.
     */
    suspend fun createPrepared(
        request: NewInstance,
        prepare: suspend (draft: Instance, gameDir: Path) -> Instance,
    ): Instance {
        val name = request.name.trim().ifEmpty { request.minecraftVersion }
        val id = reserveId(name)
        val draft = buildInstance(request, id, name)
        val ready = try {
            // The id is forced back to the reserved one, so prepare cannot register the instance
            // under another id.
            prepare(draft, gameDir(id)).copy(id = id)
        } catch (error: Throwable) {
            // NonCancellable lets the cleanup finish even when the caller was cancelled. It also
            // removes the directory that reserveId created.
            withContext(NonCancellable) {
                FileTrees.deleteRecursively(gameDir(id), true)
                runCatching { Files.deleteIfExists(paths.customIcon(id)) }
            }
            throw error
        }
        // The instance is listed only after prepare returned. A failure above leaves nothing
        // registered.
        store.update { file -> file.copy(instances = file.instances + ready) }
        log.info("Created prepared instance {} ({} {} {})", id, ready.minecraftVersion, ready.loader, ready.loaderVersion.orEmpty())
        return ready
    }

    fun customIconPath(id: String): Path = paths.customIcon(id)

    fun update(id: String, transform: (Instance) -> Instance): Instance {
        // Transient instances are updated in memory only and never reach the library.
        val isTransient = transient.computeIfPresent(id) { _, old ->
            transform(old).copy(id = id)
        }
        if (isTransient != null) return isTransient

        // The transform runs on the current model inside the store's modify, so
        // concurrent updates of different fields do not overwrite each other.
        return store.modify { file ->
            var updated: Instance? = null
            val rebuilt = file.instances.map { instance ->
                if (instance.id == id) transform(instance).copy(id = id).also { updated = it } else instance
            }
            file.copy(instances = rebuilt) to updated
        } ?: throw NoSuchElementException("Instance $id does not exist")
    }

    // A blank name keeps the current name.
    fun rename(id: String, name: String): Instance =
        update(id) { it.copy(name = name.trim().ifEmpty { it.name }) }

    fun moveToFolder(id: String, folderId: String?): Instance =
        update(id) { it.copy(folderId = folderId?.takeIf { f -> folders.any { folder -> folder.id == f } }) }

    fun updateSettings(id: String, transform: (InstanceSettings) -> InstanceSettings): Instance =
        update(id) { it.copy(settings = transform(it.settings)) }

    /**
     * Changes the version/loader of an existing instance in place, keeping the rest
     * of it; the recorded installed version is cleared.
     */
    fun changeVersion(id: String, minecraftVersion: String, loader: LoaderType, loaderVersion: String?): Instance =
        update(id) {
            it.copy(
                minecraftVersion = minecraftVersion,
                loader = loader,
                loaderVersion = if (loader != LoaderType.VANILLA) loaderVersion else null,
                installedVersionId = null,
                allavelClient = clientSupported(minecraftVersion, loader),
            )
        }

    fun setAllavelClient(id: String, enabled: Boolean): Instance =
        update(id) { it.copy(allavelClient = enabled && clientSupported(it.minecraftVersion, it.loader)) }

    fun setContentLocked(id: String, key: String, locked: Boolean): Instance =
        update(id) { instance ->
            instance.copy(lockedContent = if (locked) instance.lockedContent + key else instance.lockedContent - key)
        }

    fun setIcon(id: String, icon: String): Instance = update(id) { it.copy(icon = icon) }

    fun setCustomIcon(id: String, png: Path): Instance {
        Files.createDirectories(paths.icons)
        // A previous custom icon for this id is overwritten.
        Files.copy(png, paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING)
        return setIcon(id, "custom")
    }

    suspend fun duplicate(
        id: String,
        copySuffix: String,
        excludeTopLevel: Set<String> = emptySet(),
        onProgress: (bytesDone: Long, bytesTotal: Long) -> Unit = { _, _ -> },
    ): Instance = withContext(Dispatchers.IO) {
        val source = require(id)
        // For example, "Survival" with the suffix "(copy)" becomes "Survival (copy)", with the id
        // "survival-copy".
        val name = "${source.name} $copySuffix"
        val newId = reserveId(name)
        // Only the id, name, creation time, last launch and playtime are reset. Folder, tags,
        // settings and icon carry over.
        val copy = source.copy(
            id = newId,
            name = name,
            createdAt = System.currentTimeMillis(),
            lastPlayedAt = null,
            playtimeSeconds = 0L,
        )
        try {
            val plan = InstanceCopy.plan(gameDir(id), excludeTopLevel)
            InstanceCopy.copy(
                gameDir(id),
                gameDir(newId),
                plan,
                onProgress,
                FileTrees.LinkCopy.relinkInside(paths.shared),
            )
            if (source.icon == "custom" && Files.exists(paths.customIcon(id))) {
                Files.copy(paths.customIcon(id), paths.customIcon(newId), StandardCopyOption.REPLACE_EXISTING)
            }
            // The copy is registered last, so any earlier failure leaves nothing listed.
            store.update { it.copy(instances = it.instances + copy) }
        } catch (failed: Throwable) {
            // A copy that did not finish must not leave its directory behind,
            // also when the caller was cancelled.
            withContext(NonCancellable) {
                // newId's directory was created by reserveId, so it is removed even if copying
                // never started.
                FileTrees.deleteRecursively(gameDir(newId), true)
                runCatching { Files.deleteIfExists(paths.customIcon(newId)) }
            }
            log.warn("Duplicating {} failed or was cancelled; removed the partial copy {}", id, newId)
            throw failed
        }
        log.info("Duplicated instance {} as {}", id, newId)
        copy
    }

    /**
     * Reserves a fresh id and creates its directory under one lock, so two
     * concurrent callers can never be handed the same id.
     */
    private fun reserveId(name: String): String = synchronized(this) {
        // Creating the directory inside the lock is what makes the id taken, because newId checks
        // the disk and the id is not listed until later. Without it, two callers could both be
        // given "base".
        newId(name).also { Files.createDirectories(gameDir(it)) }
    }

    /**
     * Moves an instance into the trash: links inside its folder are removed first,
     * its custom icon travels inside the folder, and the trash record keeps the
     * instance definition. If moving fails, the icon and the links are put back.
     */
    suspend fun delete(id: String): Path? = withContext(Dispatchers.IO) {
        val instance = get(id) ?: return@withContext null
        val dir = gameDir(id)
        val unlinked = mutableListOf<Pair<Path, Path>>()
        // Deregister the links first and remember what to put back if the move fails.
        for (link in FileLinks.linksIn(dir)) {
            val target = FileLinks.target(link)
            // A link is remembered for restoring only if it was removed and its target could be
            // read. A link without a target cannot be recreated.
            runCatching { FileLinks.removeLink(link) }
                .onSuccess { if (target != null) unlinked += link to target }
                .onFailure { log.warn("Could not remove link {}", link, it) }
        }
        val trashed = try {
            // A missing directory means nothing is trashed, yet the instance is still unlisted
            // below and null is returned.
            if (Files.exists(dir)) {
                // Keep the custom icon with the instance so a restore brings it back.
                if (Files.isRegularFile(paths.customIcon(id))) {
                    // A failed icon move is ignored. The instance is then trashed without its
                    // icon, and the leftover icon is deleted after the move.
                    runCatching {
                        Files.createDirectories(dir.resolve(LAUNCHER_DIR))
                        Files.move(paths.customIcon(id), dir.resolve(TRASHED_ICON), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                trash.move(
                    dir,
                    TRASH_CATEGORY,
                    instance.id,
                    // The exact definition survives in the trash record itself.
                    mapOf(TRASH_META_INSTANCE to launcherJson.encodeToString(Instance.serializer(), instance)),
                )
            } else {
                null
            }
        } catch (failed: Throwable) {
            // The instance is still listed: its icon and links must keep working.
            runCatching {
                // The icon is moved back only if it actually reached the directory before the move
                // failed.
                if (Files.isRegularFile(dir.resolve(TRASHED_ICON))) {
                    Files.move(dir.resolve(TRASHED_ICON), paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING)
                }
            }
            for ((link, target) in unlinked) {
                runCatching { FileLinks.createDirectoryLink(link, target) }
                    .onFailure { log.warn("Could not restore link {}", link, it) }
            }
            throw failed
        }
        // This removes a custom icon that stayed behind because the directory was missing or the
        // icon could not be moved.
        Files.deleteIfExists(paths.customIcon(id))
        store.update { file -> file.copy(instances = file.instances.filterNot { it.id == id }) }
        log.info("Deleted instance {} (moved to {})", id, trashed)
        trashed
    }

    /**
     * Puts a trashed instance back, under a fresh id when its old one is taken or
     * invalid, with its definition coming from the trash record and its trashed
     * icon moved back into the custom-icon store.
     */
    suspend fun restore(trashed: Path): Instance = withContext(Dispatchers.IO) {
        // A trash entry without the stored instance definition cannot be restored.
        val json = trash.record(trashed)?.meta?.get(TRASH_META_INSTANCE)
            ?: throw NoSuchFileException("$trashed is not a restorable instance")
        val saved = launcherJson.decodeFromString(Instance.serializer(), json)

        // Choosing the id, restoring the folder and registering the instance happen
        // under one lock, so two restores cannot claim the same fallback id.
        synchronized(this@InstanceManager) {
            // The saved id is reused only if nothing lists it, no directory exists for it and it
            // is valid. Otherwise a fresh id is derived from the saved name.
            val id = if (get(saved.id) == null && !Files.exists(gameDir(saved.id)) && InstanceIds.isValid(saved.id)) saved.id else newId(saved.name)
            trash.restore(trashed, gameDir(id), TRASH_CATEGORY)

            val iconPayload = gameDir(id).resolve(TRASHED_ICON)
            val customIcon = if (Files.isRegularFile(iconPayload)) {
                runCatching {
                    Files.createDirectories(paths.icons)
                    Files.move(iconPayload, paths.customIcon(id), StandardCopyOption.REPLACE_EXISTING)
                }.isSuccess
            } else false

            // A folder deleted since the instance was trashed is dropped, leaving it unfiled.
            val folderId = saved.folderId?.takeIf { candidate -> folders.any { it.id == candidate } }
            // A custom icon whose file did not come back falls back to the default icon.
            val restored = saved.copy(id = id, folderId = folderId, icon = if (saved.icon == "custom" && !customIcon) "cube" else saved.icon)
            store.update { file -> file.copy(instances = file.instances + restored) }
            restored
        }.also { log.info("Restored instance {} from the trash", it.id) }
    }

    /**
     * Re-registers recovered instances. Every id must be valid, not yet listed and
     * backed by an existing folder; returns the instances that were added.
     */
    fun addRecovered(records: List<Instance>): List<Instance> = store.modify { file ->
        val existing = file.instances.mapTo(HashSet()) { it.id }
        // existing comes from the same snapshot that is written back, so a listed id is never
        // added twice.
        val added = records
            .filter { InstanceIds.isValid(it.id) && it.id !in existing && Files.isDirectory(gameDir(it.id)) }
            // Two records can carry one id: trust the first, never double-register.
            .distinctBy { it.id }
            // Fall back to unfiled rather than keep a folder id that is gone.
            .map { it.copy(folderId = it.folderId?.takeIf { f -> file.folders.any { folder -> folder.id == f } }) }
        file.copy(instances = file.instances + added) to added
    }

    fun recordLaunch(id: String, at: Long = System.currentTimeMillis()): Instance =
        update(id) { it.copy(lastPlayedAt = at) }

    /** Adds a play session to the running total; non-positive sessions and unknown ids are ignored. */
    fun addPlaytime(id: String, seconds: Long) {
        // The guard avoids the NoSuchElementException that update throws for an unknown id.
        if (seconds <= 0 || get(id) == null) return
        update(id) { it.copy(playtimeSeconds = it.playtimeSeconds + seconds) }
    }

    /**
     * Records which version was last installed for the instance. A no-op when
     * unchanged, so instances.json is not rewritten needlessly.
     */
    fun setInstalledVersion(id: String, versionId: String) {
        // An unknown id makes get return null. That never equals versionId, so update then throws.
        if (get(id)?.installedVersionId != versionId) {
            update(id) { it.copy(installedVersionId = versionId) }
        }
    }

    /**
     * Transient instances live only in memory: [update] and [get] consult them,
     * but they are never written to instances.json.
     */
    private val transient = ConcurrentHashMap<String, Instance>()

    fun registerTransient(instance: Instance) {
        // This is the standard library require, because the member require takes an id string. It
        // throws IllegalArgumentException. Only listed instances are checked, so an existing
        // transient entry with this id is replaced.
        require(instances.none { it.id == instance.id }) { "Instance ${instance.id} already exists" }
        transient[instance.id] = instance
    }

    fun removeTransient(id: String) {
        transient.remove(id)
    }

    fun isTransient(id: String): Boolean = transient.containsKey(id)

    // Folders & tags — pure organisation.

    fun createFolder(name: String): InstanceFolder {
        // Ids are random UUIDs, so two folders may share a name.
        val folder = InstanceFolder(id = UUID.randomUUID().toString(), name = name.trim().ifEmpty { "Folder" })
        store.update { it.copy(folders = it.folders + folder) }
        return folder
    }

    fun renameFolder(id: String, name: String): InstancesFile =
        store.update { file ->
            file.copy(folders = file.folders.map { folder ->
                if (folder.id == id) folder.copy(name = name.trim().ifEmpty { folder.name }) else folder
            })
        }

    fun setFolderCollapsed(id: String, collapsed: Boolean): InstancesFile =
        store.update { file ->
            file.copy(folders = file.folders.map { folder ->
                if (folder.id == id) folder.copy(collapsed = collapsed) else folder
            })
        }

    /** Deleting a folder detaches its instances — it never deletes them. */
    fun deleteFolder(id: String): InstancesFile =
        store.update { file ->
            file.copy(
                folders = file.folders.filterNot { it.id == id },
                instances = file.instances.map { instance ->
                    if (instance.folderId == id) instance.copy(folderId = null) else instance
                },
            )
        }

    /** Moves a folder by [delta] positions in the folder order, clamped to the list. */
    fun moveFolder(id: String, delta: Int): InstancesFile =
        store.update { file ->
            val index = file.folders.indexOfFirst { it.id == id }
            if (index < 0) file else {
                val moved = file.folders.toMutableList()
                // The clamp bound is the last index before removeAt, which equals the size
                // afterwards, so appending at the end is valid. For example, with folders [a, b,
                // c], moving a by +5 gives index 2 and the order [b, c, a].
                moved.add((index + delta).coerceIn(0, moved.lastIndex), moved.removeAt(index))
                file.copy(folders = moved)
            }
        }

    fun createTag(name: String, color: TagColor): InstanceTag {
        val tag = InstanceTag(
            id = UUID.randomUUID().toString(),
            name = name.trim().take(24).ifEmpty { color.name.lowercase() },
            color = color,
        )
        store.update { it.copy(tags = it.tags + tag) }
        return tag
    }

    /** Recolour/rename a tag — changes it everywhere at once, never stored per-instance. */
    fun updateTag(id: String, name: String, color: TagColor): InstancesFile =
        store.update { file ->
            file.copy(tags = file.tags.map { tag ->
                if (tag.id == id) tag.copy(name = name.trim().take(24).ifEmpty { tag.name }, color = color) else tag
            })
        }

    /** Removing a tag detaches it from every instance that had it. */
    fun deleteTag(id: String): InstancesFile =
        store.update { file ->
            file.copy(
                tags = file.tags.filterNot { it.id == id },
                instances = file.instances.map { instance ->
                    if (id in instance.tags) instance.copy(tags = instance.tags - id) else instance
                },
            )
        }

    fun setTagged(instanceId: String, tagId: String, tagged: Boolean): Instance =
        update(instanceId) { instance ->
            if (tagged && tags.none { it.id == tagId }) instance
            else instance.copy(tags = if (tagged) instance.tags + tagId else instance.tags - tagId)
        }

    /** Moves [id] to [index] within [current] and stores that as the order, keeping only listed instances. */
    fun moveInOrder(id: String, index: Int, current: List<String>): InstancesFile =
        store.update { file ->
            val order = LibraryOrder.move(current, id, index)
                .filter { candidate -> file.instances.any { it.id == candidate } }
            file.copy(order = order)
        }

    fun recent(limit: Int): List<Instance> =
        instances.sortedWith(compareByDescending<Instance> { it.lastPlayedAt ?: 0L }.thenByDescending { it.createdAt }).take(limit)

    private fun newId(name: String): String {
        // Runs of anything but a-z and 0-9 become one dash, ends are trimmed and the result is cut
        // to 32 characters. For example, "Fabric 1.20.1!" becomes "fabric-1-20-1", and "!!!"
        // becomes "instance".
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(32).ifEmpty { "instance" }
        var candidate = base
        var serial = 2
        // Probes "base", then "base-2", "base-3" and so on, skipping ids that are listed or that
        // already have a directory. A reserved but unregistered directory therefore still blocks
        // its id.
        while (instances.any { it.id == candidate } || Files.exists(gameDir(candidate))) candidate = "$base-${serial++}"
        return candidate
    }

    /**
     * Builds the [Instance] a [NewInstance] describes with an already-reserved id —
     * shared by [create] and [createPrepared] so the two creation paths can never
     * disagree about what a fresh instance looks like.
     */
    private fun buildInstance(request: NewInstance, id: String, name: String): Instance = Instance(
        id = id,
        name = name,
        minecraftVersion = request.minecraftVersion,
        loader = request.loader,
        loaderVersion = request.loaderVersion.takeIf { request.loader != LoaderType.VANILLA },
        // Filed into the requested folder only when that folder still exists.
        folderId = request.folderId?.takeIf { id -> folders.any { it.id == id } },
        icon = request.icon,
        createdAt = System.currentTimeMillis(),
        // On by default whenever the version is supported, unless the request says otherwise.
        allavelClient = if (clientSupported(request.minecraftVersion, request.loader)) {
            // A null request value means the client is on by default.
            request.allavelClient ?: true
        } else false,
    )

    companion object {
        const val TRASH_CATEGORY = "instances"
        const val TRASH_META_INSTANCE = "instance"
        private const val LAUNCHER_DIR = ".allavel"
        /** Where a trashed instance keeps its custom icon, relative to its directory. */
        private const val TRASHED_ICON = ".allavel/trashed-icon.png"

        /** The last known good copy of instances.json, kept beside it. */
        fun lastGoodFile(paths: LauncherPaths): Path =
            paths.instancesFile.resolveSibling("instances.json.last-good")
    }
}
