package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException

/**
 * The opt-in "Trending on Allavel" backend: buffers anonymous install reports
 * in a small offline file queue and delivers them in the background once the user has
 * opted in.
 */
class Trending(private val services: AppServices) {
    private val log = LoggerFactory.getLogger(Trending::class.java)

    private val store = JsonFileStore(
        services.paths.root.resolve("trending.json"),
        TrendingQueue.serializer(),
        default = { TrendingQueue() },
    )

    val client = TrendingClient(services.http, services.endpoints.allavelApi)
    private var sender: Job? = null

    private fun sharing(): Boolean {
        val settings = services.settings.current
        return settings.isEnabled(BetaFeature.TRENDING) && settings.shareInstallCounts
    }

    /** Records the direct installs of an install plan (dependencies and replacements don't count). */
    fun onContentInstalled(plan: InstallPlan) {
        // Nothing is recorded unless the trending beta feature is on and the user allows sharing
        // install counts.
        if (!sharing()) return
        val direct = plan.items
            .filter { !it.dependency && it.replaces.isEmpty() }
            .mapNotNull { item ->
                val kind = ContentKind.entries.firstOrNull { it.folder == item.dir.fileName?.toString() }
                // Items whose folder matches no ContentKind, or whose kind TrendingRules gives no
                // type for, are dropped.
                val type = kind?.let { TrendingRules.typeOf(it.type) } ?: return@mapNotNull null
                TrendingInstall(item.candidate.provider, item.candidate.projectId, type)
            }
        queue(direct)
    }

    /**
     * Picks up newly created modpack instances from the instance registry; each pack
     * counts once per instance. The first call only starts the window (so pre-existing
     * instances are never counted).
     */
    fun onInstances() {
        if (!sharing()) return
        val current = store.value
        // A zero `since` means the counting window has not started; this call only stamps the
        // start time.
        if (current.since == 0L) {
            store.update { it.copy(since = System.currentTimeMillis()) }
            return
        }
        val fresh = services.instances.state.value.instances.mapNotNull { instance ->
            val pack = instance.modpack ?: return@mapNotNull null
            // The key includes the instance id, so the same pack in two instances counts twice.
            val key = "${instance.id}:${pack.projectId}:${pack.versionId}"
            if (key in current.packs || instance.createdAt < current.since) return@mapNotNull null
            key to TrendingInstall(pack.provider, pack.projectId, "modpack")
        }
        if (fresh.isEmpty()) return
        // Only the last 500 keys, in set iteration order, are remembered, which keeps the file
        // small.
        store.update { queueState -> queueState.copy(packs = (queueState.packs + fresh.map { it.first }).toList().takeLast(500).toSet()) }
        queue(fresh.map { it.second })
    }

    /**
     * Called when the user (re-)opts in: opens the counting window now and returns the
     * updated queue state.
     */
    fun optedIn(): TrendingQueue = store.update { it.copy(since = System.currentTimeMillis()) }

    private fun queue(items: List<TrendingInstall>) {
        if (items.isEmpty()) return
        store.update { it.copy(pending = TrendingRules.enqueue(it.pending, items)) }
        scheduleSend()
    }

    /**
     * This lock makes the check-then-launch atomic, so concurrent callers start at most one
     * sender.
     */
    @Synchronized
    private fun scheduleSend() {
        if (sender?.isActive == true) return
        sender = services.scope.launch {
            // Reports are delayed a minute so installs made close together go out in one batch.
            delay(SEND_DELAY_MS)
            flush()
        }
    }

    /**
     * Sends the next batch of the pending queue and schedules another send while
     * anything is left.
     */
    suspend fun flush() {
        if (!sharing()) return
        // At most 50 installs are sent per request.
        val batch = store.value.pending.take(50)
        if (batch.isEmpty()) return
        try {
            client.report(services.settings.current.installId, TrendingRules.week(), batch)
            store.update { queueState ->
                queueState.copy(pending = queueState.pending - batch.toSet())
            }
            if (store.value.pending.isNotEmpty()) scheduleSend()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Keep the queue for a later flush.
            log.debug("Trending report failed (kept for later): {}", cause.toString())
        }
    }

    /** Deletes everything still waiting to be sent. */
    fun clearPending(): TrendingQueue = store.update { it.copy(pending = emptyList()) }

    companion object {
        private const val SEND_DELAY_MS = 60_000L

        fun of(services: AppServices): Trending =
            services.feature(Trending::class) { Trending(services) }
    }
}
