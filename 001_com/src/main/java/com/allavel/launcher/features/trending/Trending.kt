package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Reports content and modpack installs for trending: queues them as they happen and sends them in
 * batches after a short delay.
 *
 * Only runs when the Trending beta flag is on and the "Share install counts" opt-in is on. Sending is
 * quiet; a failed batch stays queued and rides the next send.
 */
class Trending(private val services: AppServices) {

    private val log: Logger = LoggerFactory.getLogger(Trending::class.java)

    val client = TrendingClient(services.http, services.endpoints.allavelApi)

    private val store = JsonFileStore(services.paths.root.resolve("trending.json"), TrendingQueue.serializer()) { TrendingQueue() }

    private var sender: Job? = null

    /**
     * Read on every use, so a settings change applies at once.
     */
    private val sharing: Boolean
        get() { val s = services.settings.current; return s.isEnabled(BetaFeature.TRENDING) && s.shareInstallCounts }

    /**
     * Record the projects a just-finished plan installed (dependencies and replacements of existing
     * content are skipped). Quietly queues them to report.
     */
    fun onContentInstalled(plan: InstallPlan) {
        if (!sharing) return
        val installs = plan.items
            .filter { !it.dependency && it.replaces.isEmpty() }
            .mapNotNull { planned ->
                val kind = ContentKind.entries.firstOrNull { it.folder == planned.dir.fileName?.toString() } ?: return@mapNotNull null
                // Kinds that TrendingRules gives no type for are not reported.
                TrendingRules.typeOf(kind.type)?.let { TrendingInstall(planned.candidate.provider, planned.candidate.projectId, it) }
            }
        record(installs)
    }

    /**
     * Pick up modpack instances created since counting started, once per instance, pack and version.
     * The first pass only records the start time, so instances that already existed are never reported.
     */
    fun onInstances() {
        if (!sharing) return
        val queue = store.value
        // A zero start time means counting hasn't begun; this pass only sets it.
        if (queue.since == 0L) {
            store.update { it.copy(since = System.currentTimeMillis()) }
            return
        }
        val newInstalls = services.instances.state.value.instances.mapNotNull { instance ->
            val pack = instance.modpack ?: return@mapNotNull null
            val key = "${instance.id}:${pack.projectId}:${pack.versionId}"
            // A new version of the same pack on the same instance makes a new key, so it is
            // counted again.
            if (key in queue.packs || instance.createdAt < queue.since) return@mapNotNull null
            key to TrendingInstall(pack.provider, pack.projectId, "modpack")
        }
        if (newInstalls.isEmpty()) return
        store.update {
            // Only the 500 most recently added keys are kept.
            it.copy(
                packs = (it.packs + newInstalls.map { (key) -> key }).toList().takeLast(500).toSet(),
            )
        }
        record(newInstalls.map { (_, install) -> install })
    }

    /** Start counting modpack installs from now on (the opt-in moment). */
    fun optedIn(): TrendingQueue = store.update { it.copy(since = System.currentTimeMillis()) }

    private fun record(installs: List<TrendingInstall>) {
        if (installs.isEmpty()) return
        store.update { it.copy(pending = TrendingRules.enqueue(it.pending, installs)) }
        scheduleSend()
    }

    @Synchronized
    private fun scheduleSend() {
        // Synchronized with the check below, so concurrent records start at most one sender;
        // installs queued while it waits are read when it flushes.
        if (sender?.isActive == true) return
        sender = services.scope.launch {
            delay(SEND_DELAY_MS)
            flush()
        }
    }

    /** Sends up to one batch of queued installs now. Silent when there's nothing queued or it fails. */
    suspend fun flush() {
        // Checked again at send time, since sharing may have been turned off during the delay; the
        // queue is kept.
        if (!sharing) return
        // At most 50 installs per report.
        val batch = store.value.pending.take(50)
        if (batch.isEmpty()) return
        try {
            client.report(services.settings.current.installId, TrendingRules.week(), batch)
            // Subtracts from the queue as it is now, not the one read before sending, so installs
            // recorded during the report stay; any entry equal to a sent one goes too.
            store.update { it.copy(pending = it.pending - batch.toSet()) }
            // More than a batch can hold: keep draining. No repeat on failure (the next attempt already
            // waits out the send delay), so a down api can't loop the sender.
            if (store.value.pending.isNotEmpty()) scheduleSend()
        } catch (e: Exception) {
            // Rethrown so cancelling the scope stops the sender instead of being logged as a
            // failed report.
            if (e is CancellationException) throw e
            // Keep the batch queued; it rides the next report.
            log.debug("Trending report failed (kept for later): {}", e.toString())
        }
    }

    /** Wipes the queued, not-yet-sent installs. */
    fun clearPending(): TrendingQueue = store.update { it.copy(pending = emptyList()) }

    companion object {
        private const val SEND_DELAY_MS = 60_000L

        fun of(services: AppServices): Trending = services.feature(Trending::class) { Trending(services) }
    }
}
