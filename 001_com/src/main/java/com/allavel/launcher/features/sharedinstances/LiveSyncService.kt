package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.ShellController
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Wires [LiveSync] into the launcher:
 *
 *   - **when**: a periodic sync of folder members plus a periodic
 *     publish sweep for owners; plus an explicit [runOne] for the launch
 *     gate and the manual button;
 *   - **what was said**: turns an outcome into the user-facing message.
 *
 * It also keeps a per-instance mutex, so a second sync of the same
 * instance waits for the first one instead of running alongside it.
 *
 * The launch gate is not a veto on play: its status check is bounded by
 * [CHECK_BUDGET_MS], and a failed sync is logged and yields no summary.
 */
class LiveSyncService(internal val services: AppServices) {
    private val log = LoggerFactory.getLogger(LiveSyncService::class.java)

    private val started = AtomicBoolean(false)

    @Volatile
    private var shell: ShellController? = null

    fun attach(shell: ShellController) {
        this.shell = shell
        // Only the first attach starts the loops. Later calls just swap in the new shell, so the
        // loops are never launched twice.
        if (!started.compareAndSet(false, true)) return
        // Periodic sync of folder members.
        services.scope.launch {
            // The first member sync runs 90 s after attach, then one every 360 s (6 min). While
            // signed out a tick is skipped but the loop keeps running.
            delay(POLL_FIRST_MS)
            while (true) {
                if (signedIn) runAll(LiveTrigger.PERIODIC)
                delay(POLL_MS)
            }
        }
        // Periodic auto-publish for the instances the user owns.
        services.scope.launch {
            delay(PUBLISH_TICK_MS)
            while (true) {
                if (signedIn) autoPublishAll()
                delay(PUBLISH_TICK_MS)
            }
        }
    }

    /**
     * Syncs every member instance that is kept in sync. A failure is
     * logged and does not stop the round.
     */
    suspend fun runAll(trigger: LiveTrigger) {
        val candidates = shared.links.value.links.filter {
            it.role == SharedRole.MEMBER && it.keepInSync
        }
        for (link in candidates) {
            try {
                runOne(link.instanceId, trigger)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.warn("Live sync of {} failed", link.instanceId, e)
            }
        }
    }

    /**
     * Syncs one instance under its lock and reports the outcome. A manual
     * trigger calls [LiveSync.retry] first; [force] is passed through to
     * the engine, as the join guard's update choice does.
     */
    suspend fun runOne(id: String, trigger: LiveTrigger, force: Boolean = false): LiveOutcome {
        // The retry happens before the lock is taken, so it does not wait behind a sync that is
        // already running.
        if (trigger == LiveTrigger.MANUAL) engine.retry(id)
        val outcome = exclusive(id) { engine.run(id, trigger, force) }
        // Reporting happens after the lock is released, so building a notification never holds up
        // the next sync of this instance.
        report(id, trigger, outcome)
        return outcome
    }

    private suspend fun report(id: String, trigger: LiveTrigger, outcome: LiveOutcome) {
        // Skips are only reported when the user asked for the sync.
        val manual = trigger == LiveTrigger.MANUAL
        when (outcome) {
            is LiveOutcome.Applied -> {
                val name = nameOf(id)
                services.notifier.info(
                    UiText.of(LiveSyncStrings.updated, name, outcome.to),
                    action = joinAction(id),
                )
            }
            is LiveOutcome.Failed -> {
                // The cause is resolved to English because it becomes a plain string argument
                // inside the message.
                val why = outcome.cause.toUiText().resolve(Language.EN)
                val tr = if (outcome.restored) LiveSyncStrings.updateFailedRestored
                else LiveSyncStrings.updateFailed
                services.notifier.error(UiText.of(tr, nameOf(id), outcome.version, why))
            }
            is LiveOutcome.Skipped -> if (manual) {
                when (outcome.why) {
                    LiveSkip.GAME_RUNNING ->
                        services.notifier.info(UiText.of(LiveSyncStrings.gameRunningNow))
                    LiveSkip.NEEDS_REVIEW ->
                        services.notifier.info(UiText.of(LiveSyncStrings.reviewNeeded))
                    LiveSkip.UP_TO_DATE ->
                        services.notifier.info(UiText.of(LiveSyncStrings.alreadyCurrent))
                    else -> Unit
                }
            }
        }
    }

    /**
     * Auto-publishes every instance the user owns with auto-publish on.
     * A successful publish is announced, a failure is logged.
     */
    private suspend fun autoPublishAll() {
        for (link in shared.links.value.links) {
            if (link.role != SharedRole.OWNER) continue
            if (!link.autoPublish) continue
            try {
                val outcome = engine.autoPublish(link.instanceId)
                if (outcome == AutoPublish.PUBLISHED) {
                    services.notifier.info(
                        UiText.of(LiveSyncStrings.autoPublished, nameOf(link.instanceId)),
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.warn("Auto-publish of {} failed", link.instanceId, e)
            }
        }
    }

    private suspend fun joinAction(id: String): UserMessage.Action? {
        // Any failure or missing server in the lookup just drops the join button. The notice is
        // still shown.
        val address = runCatching { shared.serverInfo(id) }
            .getOrNull()?.server ?: return null
        return UserMessage.Action(UiText.of(LiveSyncStrings.joinServer)) {
            // The action callback is not suspending, so the join is launched in the service scope.
            services.scope.launch { joinServer(id, address) }
        }
    }

    /**
     * Joins the instance's server through the shell; an error is shown
     * to the user.
     */
    suspend fun joinServer(id: String, address: ServerAddress) {
        // This returns silently if no shell has been attached yet or the instance no longer
        // exists.
        val shell = this.shell ?: return
        val instance = services.instances.get(id) ?: return
        try {
            ServersModule.of(services).join.join(shell, instance, address.toString(), address)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            services.notifier.error(e.toUiText())
        }
    }

    /**
     * The gate in front of play for member instances kept in sync.
     * Blocks while checking for an update and syncing it.
     *
     * Returns a one-line summary when something was actually updated.
     */
    fun beforeLaunch(instance: Instance): String? {
        val link = shared.link(instance.id) ?: return null
        if (link.role != SharedRole.MEMBER || !link.keepInSync) return null
        if (!signedIn) return null

        // This blocks the calling thread. Only the status check is time-bounded; an update that is
        // found runs to completion before play continues.
        return runBlocking {
            // Cheap status check first, bounded by the budget.
            val status = withTimeoutOrNull(CHECK_BUDGET_MS) { checkStatus(instance) }
            // A timeout gives a null status, so a slow check lets the launch go ahead without
            // syncing.
            if (status !is SharedStatus.UpdateAvailable) return@runBlocking null

            val outcome = try {
                exclusive(instance.id) { engine.run(instance.id, LiveTrigger.BEFORE_LAUNCH) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.warn("Sync before launch of {} failed", instance.id, e)
                return@runBlocking null
            }
            // BEFORE_LAUNCH is not MANUAL, so skips stay silent here. An applied update is both
            // announced and returned as a summary.
            report(instance.id, LiveTrigger.BEFORE_LAUNCH, outcome)
            // The summary uses the English template with instance.name, e.g. the same text as the
            // "updated" notice.
            when (outcome) {
                is LiveOutcome.Applied ->
                    String.format(LiveSyncStrings.updated.raw(Language.EN), instance.name, outcome.to)
                else -> null
            }
        }
    }

    /**
     * Asks the user when a join would mismatch. Returns whether to go
     * on.
     */
    suspend fun confirmJoin(instance: Instance, address: ServerAddress): Boolean {
        val link = shared.link(instance.id) ?: return true
        // Unlinked instances, owners and signed-out users join without any question.
        if (link.role != SharedRole.MEMBER || !signedIn) return true

        // A failing or slow lookup does not hold the join back.
        val info = runCatching {
            // A thrown error and a timeout both end up as null, and either one lets the join
            // proceed.
            withTimeoutOrNull(CHECK_BUDGET_MS) { shared.serverInfo(instance.id) }
        }.getOrNull() ?: return true
        val linked = info.server ?: return true

        // Only a join to the instance's own server is guarded.
        if (!linked.host.equals(address.host, ignoreCase = true) || linked.port != address.port) {
            return true
        }
        val guard = info.guard
        // Only a version mismatch in either direction raises the question. Any other guard state
        // joins directly.
        if (guard != VersionGuard.BEHIND && guard != VersionGuard.AHEAD) return true

        // If either version is unknown, no question is asked and the join goes ahead.
        val request = GuardRequest(
            instanceName = instance.name,
            server = address.toString(),
            current = info.currentVersion ?: return true,
            required = info.requiredVersion ?: return true,
            guard = guard,
        )
        // One question at a time: a pending one is cancelled.
        guardRequest.value?.answer?.complete(GuardChoice.CANCEL)
        guardRequest.value = request

        val choice = try {
            request.answer.await()
        } finally {
            // The request is cleared however the wait ends.
            guardRequest.compareAndSet(request, null)
        }
        return when (choice) {
            GuardChoice.JOIN -> true
            GuardChoice.CANCEL -> false
            // The join proceeds only if the instance is now up to date.
            GuardChoice.UPDATE -> {
                // MANUAL retries and takes the instance lock. force is passed through to the
                // engine.
                val outcome = runOne(instance.id, LiveTrigger.MANUAL, force = true)
                outcome is LiveOutcome.Applied ||
                    (outcome is LiveOutcome.Skipped && outcome.why == LiveSkip.UP_TO_DATE)
            }
        }
    }

    /** The pending join-guard question, if any. */
    val guardRequest = MutableStateFlow<GuardRequest?>(null)

    // ── port ──────────────────────────────────────────────────────────

    internal val shared: SharedInstances get() = services.sharedInstances

    /**
     * Checks this instance's shared status, forcing a remote check. A failed check yields null.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun checkStatus(instance: Instance): SharedStatus? =
        try {
            // The true argument is the force flag, so every call asks the remote side.
            shared.check(instance.id, true)
        } catch (e: Throwable) {
            // Any failure counts as no status.
            null
        }

    private val signedIn: Boolean
        get() = services.allavel.state.value is AllavelAuthState.SignedIn

    private fun nameOf(id: String): String =
        services.instances.get(id)?.name ?: id

    /**
     * This is the engine's view of the launcher: the services and the shared-instance store.
     */
    private val port: LiveSyncPort = LiveSyncServicePort(this)

    /** The sync engine, with its changelog text and update announcement. */
    private val engine: LiveSync = LiveSync(
        port = port,
        changelogOf = { d ->
            // Published text, always in English.
            String.format(
                LiveSyncStrings.autoChangelog.raw(Language.EN),
                d.added.size, d.removed.size, d.updated.size,
            )
        },
        onUpdating = { id, latest, _ ->
            val name = nameOf(id)
            val line = LiveSyncRules.changelogSummary(latest.changelog)
            services.notifier.info(
                if (line != null) UiText.of(LiveSyncStrings.updatingWith, name, latest.version, line)
                else UiText.of(LiveSyncStrings.updating, name, latest.version),
            )
        },
    )

    /** One sync per instance at a time. See the class doc. */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * computeIfAbsent creates exactly one mutex per id, and entries are never removed. Mutex is
     * not reentrant, so calling exclusive for the same id inside block would wait forever.
     */
    private suspend fun <T> exclusive(id: String, block: suspend () -> T): T =
        locks.computeIfAbsent(id) { Mutex() }.withLock { block() }

    private companion object {
        // Member sync: first delay and interval.
        const val POLL_FIRST_MS = 90_000L
        /**
         * 360_000 ms is 6 minutes, and 90_000 ms is 1.5 minutes.
         */
        const val POLL_MS = 360_000L

        /** Auto-publish interval, also used as its first delay. */
        const val PUBLISH_TICK_MS = 120_000L

        /**
         * How long the launch gate and the join guard wait for a server
         * check.
         */
        const val CHECK_BUDGET_MS = 3_000L
    }
}
