package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.sharedinstances.SharedRole.OWNER
import com.allavel.launcher.features.sharedinstances.SharedRules.SyncMode
import com.allavel.launcher.features.sharedinstances.SharedRules.SyncPlan
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIcons
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SharedInstances(
    root: Path,
    internal val client: SharedInstancesClient,
    private val auth: SharedAuth,
    internal val instances: InstanceManager,
    private val content: () -> InstanceContent,
    internal val files: SharedFiles,
    private val remote: RemoteSources,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onApplied: (instanceName: String, added: Int?, manifest: SharedManifest?, removed: Int, manifest1: SharedManifest) -> Unit =
        { _, _, _, _, _ -> },
) {
    private val log = LoggerFactory.getLogger(SharedInstances::class.java)
    private val store = JsonFileStore(root.resolve("links.json"), SharedLinks.serializer()) { SharedLinks() }
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val checkedAt = ConcurrentHashMap<String, Long>()
    private val _status = MutableStateFlow<Map<String, SharedStatus>>(emptyMap())

    val links: StateFlow<SharedLinks> = store.state
    val status: StateFlow<Map<String, SharedStatus>> = _status.asStateFlow()

    /** A shared-join link waiting to be handled. */
    val pendingJoin = MutableStateFlow<String?>(null)

    /** An instance id waiting to be shared. */
    val pendingShare = MutableStateFlow<String?>(null)

    // Null when the instance has no stored link.
    fun link(instanceId: String): SharedLink? = store.value.links.firstOrNull { it.instanceId == instanceId }

    // Every caller asking for the same instance id gets the same Mutex, because the concurrent map
    // keeps only the first one stored.
    private fun lock(instanceId: String) = locks.getOrPut(instanceId) { Mutex() }

    // Any link with the same instance id is filtered out before appending, so each instance keeps
    // at most one link and the newest one goes last.
    private fun save(link: SharedLink) = store.update { file ->
        file.copy(links = file.links.filterNot { it.instanceId == link.instanceId } + link)
    }

    /** Drops the stored link, status and last check time of an instance. */
    fun forget(instanceId: String) {
        store.update { file -> file.copy(links = file.links.filterNot { it.instanceId == instanceId }) }
        _status.update { it - instanceId }
        checkedAt.remove(instanceId)
    }

    // update retries on concurrent changes, so status writes for different instances do not
    // overwrite each other.
    private fun setStatus(instanceId: String, s: SharedStatus) = _status.update { it + (instanceId to s) }

    companion object {
        /** How long a check result stays fresh, in milliseconds. */
        const val CHECK_TTL_MS = 300_000L
    }

    // ---- Owner: create + publish ----

    /**
     * Creates the share and publishes its first version. If that first
     * publish fails, the share stays and the error is rethrown.
     */
    suspend fun share(
        instanceId: String,
        access: String,
        friends: List<String>,
        allFriends: Boolean,
        categories: List<String>,
        folders: List<String> = emptyList(),
    ): SharedSummary = lock(instanceId).withLock {
        val app = instances.require(instanceId)
        // This check runs under the per-instance lock, so concurrent calls cannot create two
        // shares.
        require(link(instanceId) == null) { "Already shared" }
        // Custom icons are sent as null.
        val builtin = app.icon.takeIf { it in InstanceIcons.BUILTIN }
        // Only known optional folders, lowercased and without repeats.
        val optional = folders
            .map { it.lowercase() }
            .filter(SharedRules::isOptionalFolder)
            .distinct()
        // The manifest is built before the share is created remotely, so a build failure leaves no
        // share behind.
        val built = buildManifest(app, categories, optional)
        val meta = auth.authorized {
            // The name is cut to 64 characters.
            client.create(it, app.name.take(64), builtin, access, friends, allFriends)
        }

        // The link is saved before publishing, so if the first publish fails, the instance still
        // counts as shared and can be published again.
        save(SharedLink(instanceId, meta.code, SharedRole.OWNER, categories.distinct(), optional))
        try {
            publishBuilt(instanceId, meta.code, built, "")
        } catch (t: Throwable) {
            log.warn("First publish of {} failed; the share stays (publish again)", meta.code, t)
            throw t
        }
        setStatus(instanceId, SharedStatus.Owner(meta, null, built.leftOut))
        meta
    }

    // Publica una nueva versión; si cambian las categorías o carpetas, primero se guardan en el enlace.
    suspend fun publish(
        instanceId: String,
        changelog: String,
        categories: List<String>? = null,
        folders: List<String>? = null,
        beta: Boolean = false,
    ): SharedVersionSummary = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Null keeps the link's categories; distinct keeps first occurrences in their order.
        val cats = categories?.distinct() ?: link.categories
        // Folders are lowercased before filtering and dedup, so "Mods" and "mods" become one
        // entry. Null keeps the link's folders, while an empty list clears them.
        val folds = if (folders != null) folders.map { it.lowercase() }
            .filter(SharedRules::isOptionalFolder).distinct() else link.folders
        // List equality depends on order, so reordering categories or folders also saves the link
        // before the manifest is built.
        if (cats != link.categories || folds != link.folders)
            save(link.copy(categories = cats, folders = folds))
        val instance = instances.require(instanceId)
        val built = buildManifest(instance, cats, folds)
        publishBuilt(instanceId, link.code, built, changelog,
            channel = if (beta) "beta" else "stable")
    }

    fun optionalFolders(instanceId: String): List<String> =
        files.optionalFolders(instances.gameDir(instanceId))

    /** Listado de los archivos que se compartirían con las categorías y carpetas dadas. */
    suspend fun preview(
        instanceId: String,
        categories: List<String>,
        folders: List<String>,
    ): SharedFiles.Listing = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO,
    ) {
        files.listing(
            instances.gameDir(instanceId), categories,
            folders.filter(SharedRules::isOptionalFolder),
        )
    }

    private suspend fun buildManifest(
        instance: Instance,
        categories: List<String>,
        folders: List<String>,
    ) = files.build(
        instance.id, instances.gameDir(instance.id),
        instance.minecraftVersion, instance.loader.id, instance.loaderVersion,
        categories, remote, folders,
    )

    /** Sobe os blobs que faltam no servidor e publica o manifesto montado como nova versão. */
    private suspend fun publishBuilt(
        instanceId: String,
        code: String,
        built: BuiltManifest,
        changelog: String,
        channel: String = "stable",
    ): SharedVersionSummary {
        val version = auth.authorized { token ->
            val missing = client.missingBlobs(token, code, built.blobs.keys)
            SharedFiles.forEachParallel(missing) { sha ->
                client.uploadBlob(token, code, sha, built.blobs.getValue(sha))
            }
            client.publish(token, code, built.manifest, changelog, channel)
        }
        val link = requireLink(instanceId, SharedRole.OWNER)
        save(link.copy(current = SharedSnapshot(version.version, version.changelog, built.manifest, version.channel)))
        val owner = ownerStatus(instanceId)
        // This keeps the previous owner summary and records the files left out of this build.
        setStatus(instanceId, SharedStatus.Owner(owner?.summary, null, built.leftOut))
        log.info(
            "Published {} v{} ({} files, {} uploaded)",
            code, version.version, built.manifest.files.size, built.blobs.size,
        )
        return version
    }

    /** Diffe os arquivos locais contra la snapshot del publicado. Null se não há nada a publicar. */
    suspend fun unpublished(instanceId: String): SharedRules.Diff? = withContext(Dispatchers.IO) {
        val link = link(instanceId) ?: return@withContext null
        if (link.role != SharedRole.OWNER) return@withContext null
        val published = link.current?.manifest ?: return@withContext null
        val inst = instances.get(instanceId) ?: return@withContext null
        // Identidade de compartilhamento derivada do próprio install (sha1 → projeto Modrinth/CurseForge).
        val identityBySha = runCatching { content()?.scan(instanceId)?.files ?: emptyList() }
            .getOrDefault(emptyList())
            .mapNotNull {
                val sha = it.sha1 ?: return@mapNotNull null
                val project = when {
                    // If a file has both a Modrinth match and a CurseForge match, Modrinth is
                    // used.
                    it.match != null -> "MODRINTH:${it.match!!.projectId}"
                    it.curseforge != null -> "CURSEFORGE:${it.curseforge!!.projectId}"
                    else -> null
                }
                project?.let { p -> sha to p }
            }.toMap()

        // distinctBy keeps the first entry for each sha1, so when identical content appears under
        // several paths, the first file's project is used.
        val publishedProjectBySha = published.files.distinctBy { it.sha1 }.associate { it.sha1 to it.project }
        val localFiles = files.list(instances.gameDir(instanceId), link.categories, link.folders).map { (relPath, file) ->
            val sha1 = files.sharedSha1(relPath, file)
            // The project recorded at publish time wins over the fresh scan, so a file keeps the
            // identity it was published with.
            val project = publishedProjectBySha[sha1] ?: identityBySha[sha1]
            SharedFile(relPath, 0, sha1, "", project = project)
        }
        val local = SharedManifest(
            format = 1,
            minecraft = inst.minecraftVersion,
            loader = inst.loader.id,
            loaderVersion = if (inst.loader == LoaderType.VANILLA) null else inst.loaderVersion,
            categories = link.categories,
            files = localFiles,
            folders = link.folders,
        )
        // An empty diff returns null, like a missing link, a non-owner role, no published snapshot
        // or an unknown instance.
        SharedRules.diff(published, local).takeUnless { it.isEmpty }
    }

    private fun ownerStatus(instanceId: String): SharedStatus.Owner? =
        _status.value[instanceId] as? SharedStatus.Owner
    /** When each owner summary was last actually fetched. */

    suspend fun refreshOwner(
        instanceId: String,
        force: Boolean = true,
    ) {
        // Without a link, or for a non-owner, the stored status is left as it is.
        val link = link(instanceId) ?: return
        if (link.role != SharedRole.OWNER) return

        val cached = ownerStatus(instanceId)

        // Reuse the cached summary when not forced and it was fetched within the last five minutes.
        val reuse = !force && cached != null && clock() - (checkedAt[instanceId] ?: 0L) < 300_000L

        val summary =
            if (reuse) {
                // This is non-null here because reuse requires a cached status.
                cached!!.summary
            } else {
                // A failed fetch becomes a null summary instead of an error. checkedAt is stamped
                // only on success, so the next unforced refresh tries again.
                runCatching {
                    auth.authorized { client.summary(it, link.code) }
                }.getOrNull()?.also { checkedAt[instanceId] = clock() }
            }

        // The unpublished diff is computed locally; the left-out list is carried over
        // from the current owner status.
        val diff = unpublished(instanceId)
        setStatus(
            instanceId,
            SharedStatus.Owner(summary, diff, ownerStatus(instanceId)?.leftOut ?: emptyList()),
        )
    }

    /** Store a renamed or re-linked summary without disturbing the dirty state. */
    private fun ownerSummary(
        instanceId: String,
        summary: SharedSummary,
    ) {
        // checkedAt is not stamped here, so storing this summary does not restart the five-minute
        // reuse window.
        val cached = ownerStatus(instanceId)
        setStatus(
            instanceId,
            SharedStatus.Owner(summary, cached?.unpublished, cached?.leftOut ?: emptyList()),
        )
    }

    /** Rename a shared instance from this device. Owner-only. */
    suspend fun rename(
        instanceId: String,
        name: String,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Unlike refreshOwner, a failed call throws and leaves the stored status unchanged.
        val summary = auth.authorized { client.rename(it, link.code, name) }
        ownerSummary(instanceId, summary)
        return summary
    }

    /**
     * The owner sets the instance's server address. Owner-only.
     *
     * @param serverLink The server address, or null to clear.
     *
     * @return The instance as the server now holds it.
     */
    suspend fun setServerLink(
        instanceId: String,
        serverLink: String?,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized { client.setServerLink(it, link.code, serverLink) }
        ownerSummary(instanceId, summary)
        return summary
    }
    // -- Server guard (owner) ----------------------------------------------

    /** Sets or clears (null) the server-enforced version requirement. */
    suspend fun setRequiredVersion(instanceId: String, version: Int?): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized { client.setRequiredVersion(it, link.code, version) }
        // The server's returned summary, not the requested version, is what gets recorded and
        // returned.
        ownerSummary(instanceId, summary)
        return summary
    }

    // -- Auto-publish (owner) ----------------------------------------------

    fun setAutoPublish(instanceId: String, on: Boolean) {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Saves only on an actual change, so repeating the same value writes nothing.
        if (link.autoPublish != on) save(link.copy(autoPublish = on))
    }

    // -- Keep in sync (receiver) -------------------------------------------

    /**
     * "Keep in sync" — a receiver pref, not an owner decision: each
     * member opts in for themselves. This only flips the persisted flag.
     */
    fun setKeepInSync(instanceId: String, on: Boolean) {
        // Requires the MEMBER role, matching the receiver-side nature of this flag.
        val link = requireLink(instanceId, SharedRole.MEMBER)
        if (link.keepInSync != on) save(link.copy(keepInSync = on))
    }

    // -- Live sync: server info --------------------------------------------

    /** Server details for this instance: the linked server, the required
     *  version published on its entry, and the local version checked
     *  against that requirement. */
    suspend fun serverInfo(instanceId: String): SharedServerInfo {
        // No role is passed here, unlike the owner-only and member-only calls, so this lookup is
        // not limited to one role.
        val link = requireLink(instanceId)
        val summary = auth.authorized { client.summary(it, link.code) }
        // Null when the link has no current entry, and that null is what the guard is checked
        // with.
        val current = link.current?.version
        return SharedServerInfo(
            server = LiveSyncRules.server(summary.serverLink),
            requiredVersion = summary.requiredVersion,
            currentVersion = current,
            guard = LiveSyncRules.guard(current, summary.requiredVersion),
        )
    }

    /**
     * Owner access controls: the access mode, the allowed friends, and
     * whether all friends are allowed.
     */
    suspend fun setAccess(
        instanceId: String,
        access: String,
        friends: List<String>,
        allFriends: Boolean,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized {
            client.setAccess(it, link.code, access, friends, allFriends)
        }
        ownerSummary(instanceId, summary)
        return summary
    }

    // -- Live sync: member management (owner-managed) ----------------------

    /** Members of this shared instance. */
    suspend fun members(instanceId: String): SharedMembers =
        requireLink(instanceId, SharedRole.OWNER).let { link ->
            auth.authorized { client.members(it, link.code) }
        }

    /** Removes a member from this shared instance. */
    suspend fun removeMember(instanceId: String, userId: String) {
        // The role lookup runs before the authorized server call.
        val link = requireLink(instanceId, SharedRole.OWNER)
        auth.authorized { client.removeMember(it, link.code, userId) }
    }

    /** A past version of the instance. */
    suspend fun version(instanceId: String, version: Int): SharedVersion {
        val link = requireLink(instanceId)
        // Every fetched version goes through the manifest check before it is returned.
        return auth.authorized { id -> client.version(id, link.code, version) }.also { checkManifest(it.manifest) }
    }

    /** The versions history of the instance. */
    suspend fun history(instanceId: String): List<SharedVersionSummary> {
        val link = requireLink(instanceId)
        return auth.authorized { id -> client.versions(id, link.code) }
    }

    /**
     * Promotes a version to another channel and keeps what we knew about it consistent:
     * if it's also the version the instance currently resolves, we keep the snapshot's
     * channel in sync.
     */
    suspend fun promote(instanceId: String, version: Int): SharedVersionSummary {
        // Owner role is required, and the server promotion happens before any local snapshot
        // change.
        val link = requireLink(instanceId, OWNER)
        val promoted = auth.authorized { id -> client.promote(id, link.code, version) }

        // If the promoted version is the current snapshot, its channel is updated locally.
        link.current?.takeIf { it.version == version }
            ?.let { save(requireLink(instanceId).copy(current = it.copy(channel = promoted.channel))) }
        // Then the owner's state is refreshed from the server.
        refreshOwner(instanceId)
        return promoted
    }

    /** The aggregate analytics over the last [days] days (owner only). */
    suspend fun analytics(instanceId: String, days: Int = 30): SharedAnalytics {
        val link = requireLink(instanceId, OWNER)
        return auth.authorized { id -> client.analytics(id, link.code, days) }
    }

    /** Revokes the snapshot (owner) and forgets the local link. */
    suspend fun revoke(instanceId: String) {
        val link = requireLink(instanceId, OWNER)
        auth.authorized { id -> client.revoke(id, link.code) }
        // Runs only after the server revoke returns, so a failed revoke keeps the local link.
        forget(instanceId)
    }

    /** Whether a pasted code is known to the server; a 403 or 410 answer still counts as existing. */
    suspend fun exists(code: String): Boolean = try {
        // Called outside auth.authorized, with a null id.
        client.summary(null, code)
        true
    } catch (e: AllavelApiException) {
        // Only 403 and 410 count as existing; any other API status returns false, and other
        // exceptions propagate.
        e.status == 403 || e.status == 410
    }

    /** Fetch the summary and latest version behind a share code, checking its manifest. */
    suspend fun preview(code: String): SharedPreview = auth.authorized { token ->
        val summary = client.summary(token, code)
        // The latest version is requested without If-None-Match, so a null here is treated as
        // impossible and fails with IllegalStateException.
        val version = client.latest(token, code) ?: error("unreachable: no If-None-Match sent")
        checkManifest(version.manifest)
        SharedPreview(summary, version)
    }

    /**
     * Join a shared instance: create a local game instance matching the shared manifest,
     * record its link, then apply the latest shared version into it. Accepts an
     * optional [preview] so an already-loaded summary + manifest can be reused.
     */
    suspend fun join(
        code: String,
        preview: SharedPreview? = null,
        onProgress: (Float) -> Unit = {},
    ): Instance {
        // A passed preview is used as is; its manifest was checked only if it came from preview().
        val p = preview ?: preview(code)
        // Server-side join.
        auth.authorized { token -> client.join(token, code) }
        val manifest = p.version.manifest
        // An unknown loader id falls back to vanilla instead of failing the join.
        val loader = LoaderType.byId(manifest.loader) ?: LoaderType.VANILLA
        // Fall back to the share code for a blank name, and to the "cube" icon for an unknown one.
        val sharedName = p.summary.name.ifBlank { code }
        val sharedIcon = p.summary.icon?.takeIf { it in InstanceIcons.BUILTIN } ?: "cube"

        val instance = instances.create(
            NewInstance(name = sharedName, minecraftVersion = manifest.minecraft, loader = loader,
                loaderVersion = manifest.loaderVersion, icon = sharedIcon),
        )
        // Record the link before the copy; live server sync is on when the shared
        // server link resolves to a server.
        save(SharedLink(
            instanceId = instance.id, code = code, role = SharedRole.MEMBER,
            categories = manifest.categories,
            keepInSync = LiveSyncRules.server(p.summary.serverLink) != null,
        ))
        // Apply the latest shared version into the fresh instance.
        try {
            sync(instance.id, SharedRules.SyncMode.MATCH_EXACTLY, p.version, onProgress = onProgress)
        } catch (e: Throwable) {
            // The copy failed: roll back so a half-built instance with a dangling shared link
            // never lingers in the library — forget the link, delete the instance.
            forget(instance.id)
            // A failed delete is swallowed so it cannot replace the original error.
            runCatching { instances.delete(instance.id) }
            // The original failure, cancellation included, reaches the caller after rollback.
            throw e
        }
        // Re-reads the stored instance so the caller sees its state after the sync, not the object
        // returned by create.
        return instances.require(instance.id)
    }
    // ---- State ------------------------------------------------------------------------------

    /**
     * Checks the shared status of an instance and records it.
     *
     * [force] — when true, the check is always performed; otherwise a check from the last
     * five minutes is reused.
     */
    suspend fun check(instanceId: String, force: Boolean = false): SharedStatus {
        val link = link(instanceId) ?: return SharedStatus.Unknown

        // Owners skip the end and TTL checks below; refreshOwner decides whether to contact the
        // server and fills _status.
        if (link.role == SharedRole.OWNER) {
            refreshOwner(instanceId, force)
            return _status.value[instanceId] ?: SharedStatus.Unknown
        }
        // An ended link is answered locally and never queried again.
        if (link.ended != null) {
            val s = SharedStatus.Ended(link.ended); setStatus(instanceId, s); return s
        }
        val cached = _status.value[instanceId]
        // A cached Failed status is never reused, so failures are retried on every call. With no
        // recorded time the age counts from 0 and always exceeds the TTL.
        if (!force && cached != null && cached !is SharedStatus.Failed &&
            clock() - (checkedAt[instanceId] ?: 0L) < CHECK_TTL_MS
        ) {
            return cached
        }

        val status = try {
            val known = link.current?.version
            // null: the version we have is current.
            val latest = auth.authorized { token -> client.latest(token, link.code, known) }
            // A null latest or a matching version both mean up to date; with no synced version, 0
            // is reported.
            if (latest == null || (known != null && latest.version == known)) {
                SharedStatus.UpToDate(known ?: 0)
            } else {
                // The manifest is checked before a diff is offered; anything it throws becomes
                // Failed below.
                checkManifest(latest.manifest)
                SharedStatus.UpdateAvailable(latest, SharedRules.diff(link.current?.manifest, latest.manifest))
            }
        } catch (e: AllavelApiException) {
            when (e.status) {
                404, 410 -> {
                    // Gone on the server: remember the end locally so the link isn't checked again.
                    save(link.copy(ended = SharedEnd.REVOKED))
                    SharedStatus.Ended(SharedEnd.REVOKED)
                }
                // No access: the link is kept as it is.
                403 -> SharedStatus.Ended(SharedEnd.NO_ACCESS)
                else -> SharedStatus.Failed(e.toUiText())
            }
        } catch (e: Exception) {
            SharedStatus.Failed(e.toUiText())
        }
        checkedAt[instanceId] = clock()
        setStatus(instanceId, status)
        return status
    }

    /**
     * Checks every linked instance; a failed check is logged and skipped.
     *
     * [force] — see [check].
     */
    suspend fun checkAll(force: Boolean = false) {
        for (link in store.value.links) {
            // The local instance is gone: drop its link.
            if (instances.get(link.instanceId) == null) { forget(link.instanceId); continue }
            runCatching { check(link.instanceId, force) }
                .onFailure { log.debug("Shared check of {} failed: {}", link.instanceId, it.toString()) }
        }
    }

    // ---- Preview ----------------------------------------------------------------------------

    /**
     * Reports the local changes of an instance. Without a [target] they are taken against the
     * synced manifest; with one, from reviewing [target].
     */
    suspend fun localChanges(instanceId: String, target: SharedManifest? = null): SharedRules.LocalChanges =
        if (target == null) withContext(Dispatchers.IO) {
            // Scanning the game directory is file I/O, hence Dispatchers.IO.
            val link = requireLink(instanceId)
            val dir = instances.gameDir(instanceId)
            val synced = link.current?.manifest
            SharedRules.localChanges(synced, files.scan(dir, synced), null)
        } else {
            review(instanceId, target).local
        }


    /**
     * Computes the disk-touching plan on IO, without taking the per-instance lock.
     */
    suspend fun plan(
        instanceId: String,
        target: SharedManifest,
        mode: SyncMode,
    ): SyncPlan = review(instanceId, target).plan(mode)

    /**
     * Runs without the per-instance lock, so the result can go stale; sync only reuses it if the
     * manifest and synced version still match.
     */
    suspend fun review(
        instanceId: String,
        target: SharedManifest,
    ): SyncReview = withContext(Dispatchers.IO) {
        val link = requireLink(instanceId)
        // The local files are scanned against the synced manifest, as localChanges does.
        val synced = link.current?.manifest
        SyncReview(
            syncedVersion = link.current?.version,
            synced = synced,
            target = target,
            disk = files.scan(instances.gameDir(instanceId), synced),
        )
    }

    suspend fun sync(
        instanceId: String,
        mode: SyncMode,
        target: SharedVersion? = null,
        review: SyncReview? = null,
        onProgress: (Float) -> Unit = {},
    ): SyncResult = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        if (link.ended == SharedEnd.REVOKED) {
            throw UserFacingException(UiText.of(SharedInstancesStrings.noLongerShared))
        }
        // Without an explicit target this fetches the latest version for the link's share code.
        val version = target
            ?: auth.authorized { client.latest(it, link.code) }
            ?: error("unreachable")
        // A reviewed plan is reused only if it still targets the same manifest AND the user is
        // still on the version whose local files the plan was computed from. Anything else falls
        // back to the automatic path.
        val reviewed = review
            ?.takeIf {
                it.target == version.manifest && it.syncedVersion == link.current?.version
            }
            ?.plan(mode)
        val result = applyVersion(
            instanceId = instanceId,
            link = link,
            version = version.version,
            changelog = version.changelog,
            manifest = version.manifest,
            mode = mode,
            onProgress = onProgress,
            reviewed = reviewed,
        )
        // The superseded version becomes the rollback target.
        val previous = link.current?.takeIf { it.version != version.version } ?: link.previous
        // The link is read again after applying so the save starts from what is stored now, not
        // the copy read before. If current is v3 and v4 is applied, previous becomes v3;
        // re-applying v3 keeps the older previous.
        save(requireLink(instanceId).copy(
            current = SharedSnapshot(
                version = version.version,
                changelog = version.changelog,
                manifest = version.manifest,
                channel = version.channel,
            ),
            previous = previous,
        ))
        checkedAt.remove(instanceId)
        // The result we just produced is by definition for the version we are now on.
        setStatus(instanceId, SharedStatus.UpToDate(version.version))
        // If applyVersion throws, the link and status are left unchanged.
        result
    }

    /**
     * Reverts the subscriber to the previous version it applied, as held locally in the link.
     */
    suspend fun rollback(
        instanceId: String,
        mode: SyncMode = SyncMode.KEEP_EXTRAS,
    ): SyncResult = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        val back = link.previous
            ?: throw UserFacingException(UiText.of(SharedInstancesStrings.noPrevious))
        val result = applyVersion(
            instanceId = instanceId,
            link = link,
            version = back.version,
            changelog = back.changelog,
            manifest = back.manifest,
            mode = mode,
            onProgress = {},
        )
        // Clearing previous means a second rollback in a row throws noPrevious until another sync
        // records one.
        save(requireLink(instanceId).copy(current = back, previous = null))
        checkedAt.remove(instanceId)
        // The status is dropped instead of set to UpToDate, because the restored version need not
        // be the latest.
        _status.update { it - instanceId }
        result
    }
    /**
     * Brings the instance to [version] of the shared [manifest]. [reviewed] is a plan the player
     * already looked over; without one a fresh plan is made.
     */
    private suspend fun applyVersion(
        instanceId: String,
        link: SharedLink,
        version: Int,
        changelog: String,
        manifest: SharedManifest,
        mode: SharedRules.SyncMode,
        onProgress: (Float) -> Unit,
        reviewed: SharedRules.SyncPlan? = null,
    ): SyncResult {
        // Checked before any plan is made or any file written.
        checkManifest(manifest)
        val plan = reviewed ?: plan(instanceId, manifest, mode)
        val instance = instances.require(instanceId)
        val known = auth.authorized { token ->
            files.apply(
                instances.gameDir(instanceId),
                plan,
                "${instance.name} v$version",
                { path, target -> client.downloadBlob(token, link.code, path, target) },
                onProgress,
                // Folders of both the new and the currently applied version are in scope.
                manifest.folders + (link.current?.manifest?.folders ?: emptyList()),
            )
        }
        content()?.rememberAll(known)

        // An unknown loader id falls back to vanilla.
        val loader = LoaderType.byId(manifest.loader) ?: LoaderType.VANILLA
        // For vanilla the loader version is ignored, so a differing value there never triggers a
        // version change.
        val gameChanged = instance.minecraftVersion != manifest.minecraft ||
            instance.loader != loader ||
            (loader != LoaderType.VANILLA && instance.loaderVersion != manifest.loaderVersion)
        if (gameChanged) {
            instances.changeVersion(instanceId, manifest.minecraft, loader, manifest.loaderVersion)
        }
        log.info(
            "Synced {} to {} v{} ({}): {} written, {} to trash",
            instanceId, link.code, version, mode, plan.write.size, plan.remove.size,
        )
        // A failing hook is only logged, so a sync whose files are already written still returns
        // its result. The hook gets link.current, the version applied before this sync.
        runCatching {
            onApplied(instanceId, link.current?.version, link.current?.manifest, version, manifest)
        }.onFailure { log.warn("After-sync hook failed for {}", instanceId, it) }
        return SyncResult(version, plan.write.size, plan.remove.size, plan.keptExtras.size, gameChanged)
    }

    suspend fun membership(instanceId: String): SharedMembership {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        return auth.authorized { client.membership(it, link.code) }.also { m ->
            if (m.betaTester != link.beta) {
                // The link is read again after the request, so the copy starts from what is stored
                // now rather than from the link read before the call.
                save(requireLink(instanceId).copy(beta = m.betaTester))
            }
        }
    }

    suspend fun setBetaTester(instanceId: String, beta: Boolean): SharedStatus {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        auth.authorized { client.setBeta(it, link.code, beta) }
        // Saved only after the server accepted the change; if the call throws, the local flag
        // stays as it was.
        save(requireLink(instanceId).copy(beta = beta))
        return check(instanceId, true)
    }

    suspend fun rate(instanceId: String, stars: Int?) {
        // Only members may rate. A null stars is passed through unchanged.
        val link = requireLink(instanceId, SharedRole.MEMBER)
        auth.authorized { userId -> client.setRating(userId, link.code, stars) }
    }

    /** Play accounting: reports a launch of a member's instance for its current version.
     *  Best-effort: skipped without an account, and a failed report is only logged. */
    suspend fun reportPlay(instanceId: String, crashed: Boolean) {
        // Only a member link that has not ended reports plays. Any other link returns silently
        // without error.
        val link = link(instanceId)?.takeIf {
            it.role == SharedRole.MEMBER && it.ended == null
        } ?: return

        // Without a current version there is nothing to attribute the play to.
        val version = link.current?.version ?: return
        // Checked before authorized, so a signed-out user is skipped instead of going through
        // authorization.
        if (auth.userId == null) return

        runCatching {
            auth.authorized { userId -> client.reportPlay(userId, link.code, version, crashed) }
        }.onFailure { log.debug("Play report for {} failed: {}", link.code, it.toString()) }
    }

    suspend fun leave(instanceId: String) {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        try {
            auth.authorized { userId -> client.leave(userId, link.code) }
        } catch (e: AllavelApiException) {
            // Already gone server-side: the local detach is all that matters.
            if (e.status != 404 && e.status != 410) throw e
        }
        // Runs only after the server accepted the leave or answered 404/410. Any other failure
        // propagates and keeps the local link.
        forget(instanceId)
    }

    // --- helpers ------------------------------------------------------------------------

    /** The link of `instanceId`, optionally required to have `role`. */
    private fun requireLink(instanceId: String, role: SharedRole? = null): SharedLink {
        val link = link(instanceId)
            ?: throw UserFacingException(UiText.of(SharedInstancesStrings.notShared))
        // A wrong role gets the same message as no link at all.
        if (role != null && link.role != role) {
            throw UserFacingException(UiText.of(SharedInstancesStrings.notShared))
        }
        return link
    }

    /** Rejects a manifest that breaks the sharing rules, naming the first few problems. */
    private fun checkManifest(m: SharedManifest) {
        val problems = SharedRules.problems(m, files.urlAllowed)
        if (problems.isNotEmpty()) {
            // Only the first three problems are shown, joined with "; ". With five problems, two
            // are left out.
            throw UserFacingException(
                UiText.of(SharedInstancesStrings.badManifest, problems.take(3).joinToString("; "))
            )
        }
    }
}

/**
 * Shared Instances: sharing an instance with people who have the launcher.
 */

/**
 * The whole shared-instances feature behind one object.
 */

// This file shows part of the SharedInstances class: rating, play reporting, leaving,
// link lookup and manifest checking. The members it uses from the rest of the class are:
//   fun link(instanceId: String): SharedLink?
//   fun forget(instanceId: String)
