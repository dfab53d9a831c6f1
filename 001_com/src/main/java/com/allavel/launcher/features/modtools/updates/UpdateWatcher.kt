package com.allavel.launcher.features.modtools.updates

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modpacks.update.PackCheck
import com.allavel.launcher.features.modpacks.update.modpackUpdates
import com.allavel.launcher.features.modtools.ModToolsState
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Periodically checks installed content and LAUNCHER-scope modpacks for updates in the
 * background, persists the results to [UpdateCache] and announces pending updates.
 *
 * Runs only while the update-notification beta and the background-check setting are both on;
 * passes are sequential, paced, and stop early on a Modrinth rate limit.
 */
class UpdateWatcher(
    private val services: AppServices,
    private val state: JsonFileStore<ModToolsState>,
    private val pauseMs: Long = 1_500,
) {
    private val log = LoggerFactory.getLogger(UpdateWatcher::class.java)

    /**
     * Results survive restarts, so the start logic can judge how old the last pass is.
     */
    private val cache =
        JsonFileStore(
            services.paths.cache.resolve("content").resolve("update-check.json"),
            UpdateCache.serializer(),
            json = launcherJson,
            default = { UpdateCache() },
        )

    val results: StateFlow<UpdateCache>
        get() = cache.state

    /**
     * Ids of instances whose updates should be shown, emitted by [requestOpen]
     * (for example from a notification's action).
     */
    private val _open = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val openRequests: SharedFlow<String> = _open.asSharedFlow()

    fun requestOpen(instanceId: String) {
        // Never suspends. A request is dropped when no one is collecting or when all 4 buffer
        // slots are taken.
        _open.tryEmit(instanceId)
    }

    /** Serialises update passes so two can't run at once. */
    private val runMutex = Mutex()

    /** True only while the beta is on *and* the background-check setting allows checks. */
    fun enabled(): Boolean =
        services.settings.current.isEnabled(BetaFeature.UPDATE_NOTIFICATIONS) &&
            state.value.backgroundUpdateChecks

    private var loop: Job? = null

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (loop?.isActive == true) return
        loop =
            services.scope.launch {
                // collectLatest cancels a running loop when the combined flag changes.
                // distinctUntilChanged keeps unrelated settings changes from restarting the loop
                // and its start delay.
                combine(
                    services.settings.state.map { it.isEnabled(BetaFeature.UPDATE_NOTIFICATIONS) },
                    state.state.map { it.backgroundUpdateChecks },
                ) { beta, on -> beta && on }
                    .distinctUntilChanged()
                    .collectLatest { on ->
                        if (!on) return@collectLatest // starts again once both toggles are back on
                        // Delay the first pass, and wait out the interval when the cache is younger
                        // than the minimum gap.
                        delay(START_DELAY_MS)
                        while (true) {
                            val since = System.currentTimeMillis() - cache.value.lastRun
                            // lastRun 0 means no pass has ever run. A cache younger than 30 min
                            // waits out the rest of the interval: at 10 min old, wait = 6 h - 10
                            // min = 5 h 50 min. At 40 min old, wait is 0 and the pass runs right
                            // after the start delay.
                            val wait =
                                if ((cache.value.lastRun != 0L) && (since < MIN_GAP_ON_START_MS)) INTERVAL_MS - since else 0L
                            if (wait > 0) delay(wait)
                            try {
                                runOnce(notify = true)
                            } catch (e: Throwable) {
                                // Rethrown so that collectLatest can cancel this loop when either
                                // toggle turns off. Swallowing it would keep the loop running
                                // after checks are disabled.
                                if (e is CancellationException) throw e
                                log.warn("Background update check failed: {}", e.toString())
                            }
                            delay(INTERVAL_MS)
                        }
                    }
            }
    }

    /**
     * Checks every instance once, merges the results into the cache and returns a summary.
     * The LAUNCHER-scope pack-update check ([modpackUpdates]) runs in the same pass.
     * With [notify], found updates are announced by a notification and an inbox entry.
     */
    suspend fun runOnce(notify: Boolean): RunSummary =
        runMutex.withLock {
            // Most recent first.
            val instances = services.instances.state.value.instances.sortedByDescending { it.lastPlayedAt ?: 0L }
            // Read once, so a toggle change mid-pass only takes effect on the next pass.
            val packsOn = services.settings.current.isEnabled(BetaFeature.MODPACK_UPDATES)
            val found = HashMap<String, InstanceUpdates>()
            var checked = 0 // hit the network; pauses only between these
            var rateLimited = false

            instances@ for ((index, instance) in instances.withIndex()) {
                val result =
                    try {
                        checkInstance(instance, packsOn)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: ModrinthException) {
                        log.info("Update check of {} failed: {}", instance.id, e.toString())
                        if (e.kind == ModrinthException.Kind.RATE_LIMITED) {
                            rateLimited = true
                            // rateLimited stays true in the summary. Unreached instances keep
                            // their previous cache entries because the merge below only overwrites
                            // ids in found.
                            break@instances // the remaining instances stay unchecked
                        }
                        null
                    } catch (e: Exception) {
                        // One failing instance must not stop the pass.
                        log.info("Update check of {} failed: {}", instance.id, e.toString())
                        null
                    }
                if (result != null) {
                    found[instance.id] = result.first
                    // An entry is stored even when the network was not hit. checked counts only
                    // real look-ups.
                    if (result.second) checked++
                }
                // Pause only after look-ups that hit the network, and not after the last instance.
                if (result?.second == true && index < instances.lastIndex) delay(pauseMs)
            }

            // Merge this pass's results into the cache, keeping entries of instances not reached,
            // and drop entries of deleted instances so the cache can't grow unbounded.
            val known = instances.mapTo(HashSet()) { it.id }
            // Entries in found replace older ones. Instances that failed with a non-rate-limit
            // error keep their old entry, and ids no longer among the instances are dropped.
            cache.update { c ->
                UpdateCache(
                    System.currentTimeMillis(),
                    (c.instances + found).filterKeys { it in known },
                )
            }
            // Count what each instance will actually update.
            val counts =
                instances
                    .associate { it.id to pending(it, cache.value.instances[it.id], services.content.snapshots.value[it.id]) }
                    .filterValues { it > 0 }
            val total = counts.values.sum()
            if (notify && total > 0) notifyFound(counts, total)
            log.info("Background update check: {} instances looked up, {} updates", checked, total)
            RunSummary(checked, total, counts, rateLimited)
        }

    /** One instance's look-up: the cache entry plus whether it hit the network
     * (only those pause before the next instance). */
    private suspend fun checkInstance(
        instance: Instance,
        packsOn: Boolean,
    ): Pair<InstanceUpdates, Boolean> {
        // Scanning touches the file system, so it runs on the IO dispatcher.
        val snapshot = withContext(Dispatchers.IO) { services.content.scan(instance.id) }
        // Without any checksum there is nothing to look up for files.
        val versionCheckable = snapshot.files.any { it.sha1 != null }
        // LAUNCHER-scope pack-update check, skipped entirely while its beta is off.
        val pack = if (packsOn) instance.modpack else null
        if (!versionCheckable && pack == null) {
            // Not counted as a look-up and no pause follows. The empty entry still replaces any
            // earlier cached files for this instance.
            return InstanceUpdates(checkedAt = System.currentTimeMillis()) to false
        }

        // Only files with a checksum can be looked up.
        val files =
            if (versionCheckable) {
                val (updates, errors) = services.content.checkUpdatesTolerant(instance)
                // A Modrinth rate limit aborts the whole pass; other provider errors are only logged.
                (errors[ContentProvider.MODRINTH] as? ModrinthException)
                    ?.let { if (it.kind == ModrinthException.Kind.RATE_LIMITED) throw it }
                errors.forEach { (provider, e) ->
                    log.debug("{} update check of {} failed: {}", provider, instance.id, e.toString())
                }
                updates.mapNotNull { u ->
                    val sha1 = u.file.sha1 ?: return@mapNotNull null
                    UpdatedFile(sha1, u.file.lockKey, u.file.displayName, u.latest.versionNumber)
                }
            } else {
                emptyList()
            }

        // `modpackFrom` records the installed version the latest pack version was found for,
        // so the update no longer counts once another version is installed.
        val packCheck = if (pack != null) services.modpackUpdates.check(instance, true) else null
        val packLatest = (packCheck as? PackCheck.Loaded)?.latest?.number
        return InstanceUpdates(
            files = files,
            modpack = packLatest,
            modpackFrom = pack?.versionId?.takeIf { packLatest != null },
            checkedAt = System.currentTimeMillis(),
        ) to true
    }

    private fun notifyFound(
        counts: Map<String, Int>,
        total: Int,
    ) {
        // counts is never empty here because notifyFound only runs when total > 0. On a tie, maxBy
        // keeps the first maximum it meets.
        val top = counts.maxBy { it.value }.key
        val name = services.instances.get(top)?.name ?: top
        // One notification per pass naming the instance with the most updates, plus an inbox
        // entry; the action opens that instance's updates.
        val text =
            when {
                // total 1 names the single instance. With several updates in one instance that
                // instance is named. Otherwise the message gives the update and instance counts.
                total == 1 -> UiText.of(ModToolsStrings.updateFoundSingle, name)
                counts.size == 1 -> UiText.of(ModToolsStrings.updatesFoundOne, total, name)
                else -> UiText.of(ModToolsStrings.updatesFound, total, counts.size)
            }
        services.notifier.show(
            UserMessage(
                text = text,
                action = UserMessage.Action(UiText.of(ModToolsStrings.review)) { requestOpen(top) },
            ),
        )
        // A fixed dedupe key keeps a single inbox entry for mod updates.
        services.inbox.post(
            InboxCategory.UPDATE,
            text,
            target = InboxTarget.Instance(top, "content"),
            key = "mod-updates",
        )
    }

    /**
     * What an instance will actually update, based on its cached look-up and its current
     * content snapshot.
     */
    fun pending(instance: Instance): Int = pending(instance, cache.value.instances[instance.id], services.content.snapshots.value[instance.id])

    companion object {
        /** Interval between background passes (6 h). */
        const val INTERVAL_MS = 6L * 3_600_000L

        /** Delay before the first background pass once checks are enabled. */
        private const val START_DELAY_MS = 30_000L

        /** When the existing cache is younger than this, the first pass waits out the interval. */
        private const val MIN_GAP_ON_START_MS = 30L * 60_000L

        /**
         * What [instance] will actually update, given its recorded look-up and its content
         * [snapshot]: recorded files still installed (any recorded file when there is no
         * snapshot) that aren't locked, plus a newer pack version while the version it was
         * found for is still installed.
         */
        fun pending(
            instance: Instance,
            entry: InstanceUpdates?,
            snapshot: ContentSnapshot?,
        ): Int {
            // An instance never looked up has nothing pending.
            entry ?: return 0
            // Without a snapshot every recorded file counts; locked content never does.
            val present = snapshot?.files?.mapNotNullTo(HashSet()) { it.sha1 }
            // For example, recorded files a, b, c with only a and b still present and b locked
            // gives 1. Without a snapshot a and c would both count.
            val files = entry.files.count { (present == null || it.sha1 in present) && it.lockKey !in instance.lockedContent }
            // `modpackFrom` is the version a `modpack` value belongs to, so a pack update
            // stops counting once a different version is installed.
            val pack =
                if (entry.modpack != null && entry.modpackFrom != null && entry.modpackFrom == instance.modpack?.versionId) 1 else 0
            return files + pack
        }
    }
}
