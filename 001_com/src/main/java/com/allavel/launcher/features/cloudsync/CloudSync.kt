package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.Skip
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.gameprofiles.GameProfiles
import com.allavel.launcher.features.instancetools.InstanceTemplates
import com.allavel.launcher.features.instancetools.instanceTools
import com.allavel.launcher.features.skins.SkinLibrary
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * The cloud-sync engine.
 *
 * Syncs instance manifests, launcher settings, skins and game profiles. A single
 * manual "Sync now" reconciles the enabled kinds: fetch the remote index, compare
 * with a locally stored base per item, decide upload / download / conflict, and
 * remember outcomes. Conflicts and cloud instances surface to the UI for a user
 * choice — nothing is resolved automatically.
 */
class CloudSync(
    root: Path,
    private val client: SyncClient,
    private val auth: SyncAuth,
    private val instances: InstanceManager,
    private val content: () -> InstanceContent,
    private val templates: () -> InstanceTemplates,
    private val settings: SettingsRepository,
    private val skins: () -> SkinLibrary,
    private val profiles: () -> GameProfiles,
    private val device: String = deviceName(),
    /** Whether the Cloud sync beta is enabled; "Sync now" refuses when off. */
    private val isEnabled: () -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(CloudSync::class.java)
    private val store = JsonFileStore(root.resolve("cloud-sync.json"), CloudSyncState.serializer()) { CloudSyncState() }
    // Serializes "Sync now" and conflict resolution so they never update bases at the same time.
    private val mutex = Mutex()

    val state: StateFlow<CloudSyncState>
        get() = store.state

    /** Toggle one kind's participation in sync. */
    fun setKind(
        kind: SyncKind,
        on: Boolean,
    ): CloudSyncState =
        store.update { st ->
            st.copy(kinds = if (on) st.kinds + kind.id else st.kinds - kind.id)
        }

    private fun requireEnabled() {
        if (!isEnabled()) throw UserFacingException(UiText.of(CloudSyncStrings.betaOff))
    }

    /** The cloud key of a local instance: the key it was restored from, else its id. */
    private fun instanceKey(
        id: String,
        state: CloudSyncState,
    ): String = state.instanceKeys[id] ?: id

    /** This machine's items of one kind, encoded as sync manifests. */
    internal fun localItems(kind: SyncKind): List<LocalItem> =
        when (kind) {
            SyncKind.INSTANCE -> {
                val s = store.value
                instances.state.value.instances
                    .filter { SyncManifests.KEY.matches(instanceKey(it.id, s)) }
                    .map { inst ->
                        val files = runCatching { content().scan(inst.id).files }.getOrElse { emptyList() }
                        LocalItem(
                            instanceKey(inst.id, s),
                            inst.name,
                            SyncManifests.encode(SyncManifests.instanceOf(inst, files)),
                        )
                    }
            }
            // Settings are always exactly one item under SETTINGS_KEY.
            SyncKind.SETTINGS ->
                listOf(
                    LocalItem(
                        SETTINGS_KEY,
                        "settings",
                        SyncManifests.encode(SyncManifests.settingsOf(settings.current)),
                    ),
                )
            SyncKind.SKIN ->
                skins().let { lib ->
                    lib.skins
                        .filter { SkinLibrary.ID.matches(it.id) }
                        .mapNotNull { skin ->
                            lib.pathOf(skin)
                                ?.takeIf { Files.isRegularFile(it) }
                                ?.let { Files.readAllBytes(it) }
                                // Skin files above 32 KiB are not synced.
                                ?.takeIf { it.size <= 32768 }
                                ?.let { bytes ->
                                    LocalItem(skin.id, skin.name, SyncManifests.encode(SyncManifests.skinOf(skin, bytes)))
                                }
                        }
                }
            SyncKind.GAME_PROFILE ->
                profiles().profiles.map {
                    LocalItem(it.id, it.name, SyncManifests.encode(SyncManifests.profileOf(it)))
                }
        }

    /** Apply a downloaded item to this machine. */
    private fun applyLocal(
        kind: SyncKind,
        key: String,
        body: String,
    ) {
        when (kind) {
            // A DOWNLOAD decided for an instance throws here; syncNow counts it as failed, and
            // resolve passes it to the caller.
            SyncKind.INSTANCE -> error("instances are restored, not applied")
            SyncKind.SETTINGS -> settings.update { SyncManifests.applySettings(it, body) }
            SyncKind.SKIN -> {
                if (!SkinLibrary.ID.matches(key)) throw InvalidSyncItemException("bad skin id")
                val (name, variant, png) = SyncManifests.skinFrom(body)
                val lib = skins()
                // The existing skin is deleted first so it can be re-added under the same key; the
                // id is checked before any change to the library.
                if (lib.skins.any { it.id == key }) lib.delete(key)
                lib.add(name, variant, png, key)
            }
            SyncKind.GAME_PROFILE -> profiles().put(SyncManifests.profileFrom(key, body, clock()))
        }
    }

    // ---- "Sync now" --------------------------------------------------------

    /**
     * Reconcile every enabled kind against the cloud. Conflicts are *reported*,
     * never picked automatically. Cloud instances missing here are listed by
     * [remoteInstances] and created explicitly through [restore].
     */
    suspend fun syncNow(progress: TaskProgress = TaskProgress { _, _ -> }): SyncSummary =
        mutex.withLock {
            requireEnabled()
            withContext(Dispatchers.IO) {
                @Suppress("TooGenericExceptionCaught") // one item's failure must not abort the run
                run {
                    // Without a signed-in user the run stops before any network call.
                    val userId = auth.userId ?: throw UserFacingException(UiText.of(CloudSyncStrings.signInFirst))
                    // Bases are scoped to the account whose items they describe.
                    if (store.value.accountId != userId) {
                        // A different account discards bases, conflicts, instance keys and the
                        // last-run time; only the kind selection survives.
                        store.update { CloudSyncState(kinds = it.kinds, accountId = userId) }
                    }

                    progress.report(null, UiText.of(CloudSyncStrings.listing))
                    val index = auth.authorized { client.list(it) }
                    // Remote items are keyed by kind and key together, so the same key under two
                    // kinds never collides.
                    val remoteByKey = index.items.associateBy { it.kind to it.key }
                    var uploaded = 0
                    var downloaded = 0
                    var offered = 0
                    val conflicts = mutableListOf<SyncConflictEntry>()
                    var failed = 0

                    // Kinds run in SyncKind declaration order, not in the order they were enabled.
                    val kinds = SyncKind.entries.filter { it.id in store.value.kinds }
                    for ((kindIdx, kind) in kinds.withIndex()) {
                        // The fraction is the share of kinds already done; with three kinds it
                        // reports 0, 0.33 and 0.67.
                        progress.report(kindIdx.toFloat() / kinds.size, UiText.of(CloudSyncStrings.syncingKind, kind.id))
                        val localByKey = localItems(kind).associateBy { it.key }
                        // The union is a set, so a key present both here and in the cloud is
                        // visited once. Sorting makes the visiting order repeatable.
                        val keys = localByKey.keys + remoteByKey.keys.filter { it.first == kind.id }.map { it.second }
                        for (key in keys.sorted()) {
                            val local = localByKey[key]
                            val remote = remoteByKey[kind.id to key]
                            // Bases are stored under "kind/key", for example "skin/abc"; restore
                            // and resolve build the same form.
                            val fullKey = "${kind.id}/$key"
                            val base = store.value.bases[fullKey]
                            try {
                                // The last argument is false only for instances, which applyLocal
                                // cannot apply; cloud-only instances go through remoteInstances
                                // and restore instead.
                                when (SyncEngine.decide(local?.sha, remote, base, kind != SyncKind.INSTANCE)) {
                                    SyncAction.NOTHING -> Unit
                                    // IN_SYNC relies on decide returning it only when both a local
                                    // and a remote item exist; otherwise these assertions throw
                                    // and the item counts as failed.
                                    SyncAction.IN_SYNC -> setBase(
                                        fullKey,
                                        SyncBase(remote!!.revision, remote.sha256, local!!.sha),
                                    )
                                    // Offered items are only counted; nothing is downloaded and no
                                    // base is recorded.
                                    SyncAction.OFFER -> offered++
                                    SyncAction.UPLOAD -> when (
                                        val result =
                                            auth.authorized {
                                                // The indexed revision is sent as the expected
                                                // revision, or 0 (create-only) when the cloud has no
                                                // item under this key.
                                                client.put(it, kind, key, local!!.body, remote?.revision ?: 0L, device)
                                            }
                                    ) {
                                        is PutResult.Ok -> {
                                            val item = result.item
                                            // Record the local sha next to the server's revision and sha.
                                            setBase(fullKey, SyncBase(item.revision, item.sha256, local!!.sha))
                                            uploaded++
                                        }
                                        is PutResult.Conflict -> {
                                            // If the server returns no current item, the conflict
                                            // is described from the index entry seen at the start
                                            // of the run.
                                            conflicts += conflictOf(kind, key, local!!.title, result.current ?: remote)
                                        }
                                    }
                                    SyncAction.DOWNLOAD -> {
                                        val (body, revision) = auth.authorized { client.get(it, kind, key) }
                                        applyLocal(kind, key, body)
                                        // The base records the sha of the item as re-encoded
                                        // locally, which can differ from the downloaded body. If
                                        // the item is not listed afterwards, for example a skin
                                        // above 32768 bytes, the body's sha is used.
                                        val appliedSha =
                                            localItems(kind).firstOrNull { it.key == key }?.sha
                                                ?: SyncManifests.sha256(body)
                                        setBase(
                                            fullKey,
                                            SyncBase(revision, SyncManifests.sha256(body), appliedSha),
                                        )
                                        downloaded++
                                    }
                                    SyncAction.CONFLICT -> conflicts += conflictOf(kind, key, local?.title ?: key, remote)
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so a cancelled run stops instead of
                                // being counted as one failed item.
                                throw e
                            } catch (e: Exception) {
                                // A failed item keeps its old base, so the next run decides it
                                // again.
                                failed++
                                log.warn("Cloud sync of {} failed: {}", fullKey, e.toString())
                            }
                        }
                    }

                    // The conflict list is replaced with this run's conflicts; an earlier conflict
                    // that was not found again is dropped.
                    store.update { it.copy(lastSyncedAt = clock(), conflicts = conflicts) }
                    log.info(
                        "Cloud sync: {} up, {} down, {} conflicts, {} offered, {} failed",
                        uploaded,
                        downloaded,
                        conflicts.size,
                        offered,
                        failed,
                    )
                    SyncSummary(uploaded, downloaded, conflicts.size, offered, failed)
                }
            }
        }

    // ---- Instance restore ---------------------------------------------------

    /** Cloud instances that have no local counterpart yet. */
    suspend fun remoteInstances(): List<RemoteInstance> =
        withContext(Dispatchers.IO) {
            val s = store.value
            // Restored instances are matched by their cloud key, so they do not reappear as
            // cloud-only.
            val localKeys = instances.state.value.instances.map { instanceKey(it.id, s) }.toSet()
            auth.authorized { client.list(it) }.items
                .filter { it.kind == SyncKind.INSTANCE.id && it.key !in localKeys }
                .map { RemoteInstance(it.key, it) }
        }

    /** Download one cloud instance's manifest together with its revision. */
    suspend fun fetchInstance(key: String): Pair<RestorableInstance, Long> =
        withContext(Dispatchers.IO) {
            val (body, revision) = auth.authorized { client.get(it, SyncKind.INSTANCE, key) }
            SyncManifests.instanceFrom(body) to revision
        }

    /**
     * Restore a cloud instance: create it from the manifest's versions, apply its
     * settings and install its items. The instance is rolled back if the restore
     * fails. Returns the new instance id and the items that could not be installed.
     */
    suspend fun restore(
        key: String,
        progress: TaskProgress = TaskProgress { _, _ -> },
    ): Pair<String, List<Skip>> {
        requireEnabled()
        // Restore does not take the mutex, so it can overlap a running "Sync now".
        val (body, revision) = withContext(Dispatchers.IO) { auth.authorized { client.get(it, SyncKind.INSTANCE, key) } }
        val manifest = SyncManifests.instanceFrom(body)
        val instance =
            instances.create(
                NewInstance(
                    name = manifest.name,
                    minecraftVersion = manifest.minecraftVersion,
                    loader = manifest.loader,
                    loaderVersion = manifest.loaderVersion,
                    icon = manifest.icon,
                    allavelClient = manifest.allavelClient,
                ),
            )
        try {
            instances.updateSettings(instance.id) { current ->
                current.copy(
                    minMemoryMb = manifest.settings.minMemoryMb,
                    maxMemoryMb = manifest.settings.maxMemoryMb,
                    resolution = manifest.settings.resolution,
                    fullscreen = manifest.settings.fullscreen,
                )
            }
            val skipped =
                templates().installItems(instances.require(instance.id), manifest.items, progress)
            // The restored instance now mirrors the cloud item; remember that
            // and record the base for its content, so a later "Sync now" does
            // not report a conflict.
            store.update { it.copy(instanceKeys = it.instanceKeys + (instance.id to key)) }
            // If the new instance is not listed, an empty local sha is recorded.
            val sha = localItems(SyncKind.INSTANCE).firstOrNull { it.key == key }?.sha.orEmpty()
            setBase("${SyncKind.INSTANCE.id}/$key", SyncBase(revision, SyncManifests.sha256(body), sha))
            log.info(
                "Restored {} from cloud item {}: {} items, {} skipped",
                instance.id,
                key,
                manifest.items.size,
                skipped.size,
            )
            return instance.id to skipped
        } catch (e: Throwable) {
            // Rollback runs under NonCancellable because the catch also sees cancellation. A
            // failed delete is swallowed so the original exception is the one rethrown.
            withContext(NonCancellable) {
                @Suppress("TooGenericExceptionCaught") // rollback is best-effort
                runCatching { instances.delete(instance.id) }
            }
            throw e
        }
    }

    /**
     * Resolve one conflict: either take our copy (overwrite the cloud) or the
     * cloud's copy (download + apply); the base then follows the winner.
     */
    suspend fun resolve(
        conflict: SyncConflictEntry,
        useThisPc: Boolean,
    ): CloudSyncState =
        mutex.withLock {
            requireEnabled()
            // Two arms:
            //  - "Use the one in the cloud": overwrite the local copy with the cloud copy (for an
            //    instance, only the cloud revision is recorded as the new base).
            //  - "Use this PC's": push the local copy up against the current cloud revision.
            withContext(Dispatchers.IO) {
                // Throws NoSuchElementException if conflict.kind matches no SyncKind id.
                val kind = SyncKind.entries.first { it.id == conflict.kind }
                val baseKey = "${kind.id}/${conflict.key}"
                val local = localItems(kind).find { it.key == conflict.key }
                // The listing is read fresh, so a push is checked against the cloud revision as it is now.
                val cloud = auth.authorized { client.list(it) }
                    .items.find { it.kind == kind.id && it.key == conflict.key }
                if (useThisPc) {
                    // Push the local copy up against the current cloud revision (0 if it's gone).
                    if (local == null) throw UserFacingException(UiText.of(CloudSyncStrings.localGone))
                    when (val result = auth.authorized { client.put(it, kind, conflict.key, local.body, cloud?.revision ?: 0L, device) }) {
                        is PutResult.Ok -> setBase(baseKey, SyncBase(result.item.revision, result.item.sha256, local.sha))
                        is PutResult.Conflict -> throw UserFacingException(UiText.of(CloudSyncStrings.changedAgain))
                    }
                } else {
                    // Use the cloud copy: overwrite the local one.
                    if (cloud == null) throw UserFacingException(UiText.of(CloudSyncStrings.cloudGone))
                    if (kind == SyncKind.INSTANCE) {
                        setBase(baseKey, SyncBase(cloud.revision, cloud.sha256, local?.sha ?: ""))
                    } else {
                        val (body, rev) = auth.authorized { client.get(it, kind, conflict.key) }
                        applyLocal(kind, conflict.key, body)
                        // The local hash is read back after applyLocal rather than taken from body; if the
                        // item isn't found, the body hash is used.
                        setBase(baseKey, SyncBase(rev, SyncManifests.sha256(body), localItems(kind).find { it.key == conflict.key }?.sha ?: SyncManifests.sha256(body)))
                    }
                }
                // This is reached only when no branch threw, so a failed resolution leaves the conflict
                // listed.
                store.update { st -> st.copy(conflicts = st.conflicts.filterNot { it.kind == conflict.kind && it.key == conflict.key }) }
            }
        }

    // Without a remote item the conflict has an empty device and time and revision 0.
    private fun conflictOf(
        kind: SyncKind,
        key: String,
        title: String,
        remote: SyncItem?,
    ) = SyncConflictEntry(
        kind.id,
        key,
        title,
        remote?.device.orEmpty(),
        remote?.updatedAt.orEmpty(),
        remote?.revision ?: 0L,
    )

    private fun setBase(
        key: String,
        base: SyncBase,
    ): CloudSyncState = store.update { it.copy(bases = it.bases + (key to base)) }

    companion object {
        /** Settings granularity: the whole launcher-settings document is one item. */
        const val SETTINGS_KEY = "launcher"

        /** Allowlist for device names. */
        private val DEVICE = Regex("^[\\p{L}\\p{N} ._'()-]{1,64}$")

        /** A stable-ish device label: the machine name, or empty if it is unusable. */
        fun deviceName(raw: String? = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")): String =
            raw
                ?.filter { it.isLetterOrDigit() || it in " ._'()-" }
                ?.trim()
                ?.take(64)
                ?.takeIf { it.matches(DEVICE) }
                .orEmpty()

        /** Task key while a sync runs. */
        const val TASK_KEY = "cloud-sync"

        /** Task group of sync runs. */
        const val TASK_GROUP = "cloud-sync"

        fun of(services: AppServices): CloudSync =
            services.feature(CloudSync::class) {
                // Services passed as lambdas are read on each use rather than at construction.
                CloudSync(
                    root = services.paths.root,
                    client = SyncClient(services.http, services.endpoints.allavelApi),
                    auth = AllavelSyncAuth(services.allavel),
                    instances = services.instances,
                    content = { services.content },
                    templates = { services.instanceTools.templates },
                    settings = services.settings,
                    skins = { services.skins.library },
                    profiles = { GameProfiles.of(services) },
                    // Refuse to sync while the beta flag is off.
                    isEnabled = { enabled(services) },
                )
            }

        /** Whether the Cloud sync beta is enabled. */
        fun enabled(services: AppServices): Boolean =
            services.settings.current.isEnabled(BetaFeature.CLOUD_SYNC)
    }
}
