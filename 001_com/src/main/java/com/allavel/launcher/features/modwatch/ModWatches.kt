package com.allavel.launcher.features.modwatch

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Owns the watchlist and the background release checks.
 *
 * A check resolves the watch target through [com.allavel.launcher.content.InstanceContent.resolveRoot],
 * the same resolution an install uses, so a watch reports the version an install would land.
 *
 * Nothing runs while the beta is off. A rate limit ends the pass; other failures skip only the
 * affected watch.
 */
class ModWatches internal constructor(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(ModWatches::class.java)

    private val store = JsonFileStore(
        services.paths.root.resolve("mod-watches.json"),
        ModWatchFile.serializer(),
    ) { ModWatchFile() }

    /** The live watch state. */
    val state: StateFlow<ModWatchFile>
        get() = store.state

    private val runMutex = Mutex()
    private var loop: Job? = null

    private val _upgrade = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Upgrade requests from notifications, by instance id. */
    val upgradeRequests: SharedFlow<String> = _upgrade.asSharedFlow()

    fun requestUpgrade(instanceId: String) {
        // With no subscriber the request is dropped. With a slow subscriber, up to 4 requests are
        // buffered and further ones are dropped, since tryEmit never suspends.
        _upgrade.tryEmit(instanceId)
    }

    fun isWatched(
        provider: ContentProvider, projectId: String, minecraftVersion: String, loader: LoaderType,
    ): Boolean = store.value.watches.any {
        ModWatchRules.sameTarget(it, provider, projectId, minecraftVersion, loader)
    }

    /**
     * Records a watch for the given project at the given Minecraft version and loader.
     */
    fun watch(
        provider: ContentProvider,
        projectId: String,
        title: String,
        projectType: String,
        minecraftVersion: String,
        loader: LoaderType,
        instanceId: String?,
    ) {
        val watch = ModWatch(
            id = java.util.UUID.randomUUID().toString(),
            provider = provider,
            projectId = projectId,
            title = title,
            projectType = projectType,
            minecraftVersion = minecraftVersion,
            loader = loader,
            instanceId = instanceId,
            createdAt = System.currentTimeMillis(),
        )
        store.update { it.copy(watches = ModWatchRules.add(it.watches, watch)) }
    }

    fun unwatch(
        provider: ContentProvider, projectId: String, minecraftVersion: String, loader: LoaderType,
    ): ModWatchFile = store.update { file ->
        file.copy(watches = file.watches.filterNot {
            ModWatchRules.sameTarget(it, provider, projectId, minecraftVersion, loader)
        })
    }

    fun remove(id: String): ModWatchFile = store.update { file ->
        file.copy(watches = file.watches.filterNot { it.id == id })
    }

    /**
     * Starts the loop that keeps watches under observation: while the beta is on, a first pass
     * a few minutes after it turns on, then one pass every [INTERVAL_MS].
     * Idempotent.
     *
     * The loop follows the toggle itself: turning it off cancels the running loop.
     */
    @Synchronized
    fun start() {
        // A finished or cancelled loop is replaced; an active one is kept, so repeated calls start
        // only one.
        if (loop?.isActive == true) return
        loop = services.scope.launch {
            services.settings.state
                .map { it.isEnabled(BetaFeature.MOD_WATCHES) }
                .distinctUntilChanged()
                .collectLatest { enabled ->
                    if (!enabled) return@collectLatest
                    // This delay runs again each time the toggle turns back on.
                    delay(START_DELAY_MS)
                    while (true) {
                        // lastRun is persisted, so the schedule carries over restarts. If the last
                        // pass ended 2 hours ago, this waits the remaining 4 hours after the start
                        // delay.
                        val sinceLast = System.currentTimeMillis() - store.value.lastRun
                        if (sinceLast < INTERVAL_MS) delay(INTERVAL_MS - sinceLast)
                        try {
                            runOnce()
                        } catch (e: Throwable) {
                            // Rethrowing cancellation lets collectLatest stop this pass when the
                            // toggle turns off; swallowing it would keep the loop running with the
                            // beta disabled.
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            log.warn("Mod watch check failed: {}", e.toString())
                        }
                    }
                }
        }
    }

    /**
     * Runs one pass over the pending watches and returns those for which a version turned up.
     * Passes never overlap: a second call waits for the one underway.
     */
    suspend fun runOnce(): List<ModWatch> = runMutex.withLock {
        val found = mutableListOf<ModWatch>()
        for (watch in ModWatchRules.pending(store.value.watches)) {
            val latest = try {
                // No compatible version leaves the watch unchanged and moves on without the pause.
                available(watch) ?: continue
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: ModrinthException) {
                // A rate limit ends the pass; any other failure skips only this watch.
                if (e.kind == ModrinthException.Kind.RATE_LIMITED) break
                continue
            } catch (e: Exception) {
                log.debug("Watch {} of {}: {}", watch.id, watch.title, e.toString())
                continue
            }
            val now = System.currentTimeMillis()
            // The update maps over the current file rather than the snapshot taken at the start,
            // so watches removed during the pass stay removed. Only the watch with this id is
            // stamped.
            store.update { file ->
                file.copy(watches = file.watches.map {
                    if (it.id == watch.id) it.copy(foundAt = now, foundVersion = latest) else it
                })
            }
            // The returned entry is the watch as read before the update, so its lastVersion is the
            // previous value, not latest.
            found += watch
            announce(watch)
            delay(1_000) // pause between watches
        }
        // lastRun is stamped even when nothing was found or a rate limit broke the pass, so the
        // next attempt waits a full interval.
        store.update { it.copy(lastRun = System.currentTimeMillis()) }
        found
    }

    /**
     * The version installing the watch target would land today, through the same resolve an
     * install uses, or null when no version is compatible with that loader and Minecraft version.
     */
    private suspend fun available(watch: ModWatch): String? {
        // An unknown or missing project type is resolved as a mod.
        val kind = ProjectType.fromApi(watch.projectType) ?: ProjectType.MOD
        // A throwaway instance carrying the watch's target version and loader.
        val probe = Instance("watch-${watch.id}", watch.title, watch.minecraftVersion, watch.loader, createdAt = 0L)
        return try {
            services.content.resolveRoot(watch.provider, probe, kind, watch.projectId, null)
                .versionNumber
        } catch (e: ContentException) {
            // Only the no-compatible-version case becomes null; other content errors reach
            // runOnce, which logs them and skips this watch.
            if (e.kind != ContentException.Kind.NO_COMPATIBLE_VERSION) throw e
            null
        }
    }

    /**
     * Shows a toast and posts an inbox item for a watch that found a version. When the watch's
     * instance still exists and version upgrades are enabled, both carry an upgrade action for
     * that instance.
     */
    private fun announce(watch: ModWatch) {
        val text = UiText.of(
            ModWatchStrings.found,
            watch.title,
            watch.loader.displayName.takeIf { watch.loader != LoaderType.VANILLA } ?: "Minecraft",
            watch.minecraftVersion,
        )
        // Instance existence and the upgrade beta are checked at announce time; if either fails,
        // the toast has no action and the inbox item has no target.
        val instanceId = watch.instanceId?.takeIf {
            services.instances.get(it) != null &&
                services.settings.current.isEnabled(BetaFeature.VERSION_UPGRADE)
        }
        val action = instanceId?.let { id ->
            UserMessage.Action(UiText.of(ModWatchStrings.upgrade)) { requestUpgrade(id) }
        }
        services.notifier.show(UserMessage(text = text, action = action))
        services.inbox.post(
            category = InboxCategory.WATCH,
            title = text,
            target = instanceId?.let { InboxTarget.Custom(INBOX_HANDLER, it) },
            key = "watch:${watch.id}",
            once = true,
        )
    }

    companion object {
        /** Six hours between passes. */
        const val INTERVAL_MS: Long = 6L * 60 * 60 * 1000

        /**
         * 3 × 60 × 1000 = 180,000 ms, three minutes.
         */
        private const val START_DELAY_MS: Long = 3 * 60 * 1000
        private const val PAUSE_MS: Long = 1_000

        /** The inbox handler id of upgrade targets. */
        const val INBOX_HANDLER = "mod-watch-upgrade"

        fun of(services: AppServices): ModWatches = services.feature(ModWatches::class) { ModWatches(services) }
    }
}
