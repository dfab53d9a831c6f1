package com.allavel.launcher.features.aiassist.kb

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.aiassist.crash.CrashAnalyzer
import com.allavel.launcher.features.aiassist.crash.CrashInput
import com.allavel.launcher.features.aiassist.crash.FixAction
import com.allavel.launcher.features.aiassist.crash.ModEntry
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException

class CrashKb(
    private val api: CrashKbApi,
    private val store: JsonFileStore<CrashKbState>,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(CrashKb::class.java)

    val state: StateFlow<CrashKbState> get() = store.state
    val share: Boolean get() = store.value.share

    fun setShare(on: Boolean): CrashKbState = store.update {
        // Turning sharing off also clears the queue, so nothing collected earlier is sent later.
        it.copy(share = on, pending = if (on) it.pending else emptyList())
    }

    /** Maps the community's known fixes for this crash onto the installed mods they still apply to. */
    suspend fun communityFixes(input: CrashInput): List<CommunityFix> {
        val fp = CrashFingerprint.of(input) ?: return emptyList()
        // On duplicate keys, toMap keeps the last mod.
        val byKey = input.mods.mapNotNull { m -> CrashFingerprint.keyOf(m)?.let { it to m } }.toMap()
        return api.fixes(fp).mapNotNull { kb ->
            val mod = byKey[kb.mod] ?: return@mapNotNull null
            val fix = when (kb.action) {
                "remove_duplicate" -> input.mods.filter {
                    // Another copy must have a different ref and the same non-blank modId,
                    // ignoring case. Without one, no fix is offered.
                    it.ref != mod.ref && !it.modId.isNullOrBlank() && it.modId.equals(mod.modId, ignoreCase = true)
                }.takeIf { it.isNotEmpty() }?.let { FixAction.RemoveDuplicate(mod, CrashAnalyzer.newest(it)) }
                "update_mod" -> mod.takeIf { it.projectId != null }?.let { FixAction.UpdateMod(it) }
                "disable_mod" -> mod.takeIf { it.enabled }?.let { FixAction.DisableMod(it) }
                else -> null
            } ?: return@mapNotNull null
            CommunityFix(fix, kb.reports)
        }.distinctBy { it.fix.key }
    }

    /** Queues a report of an applied fix, if sharing is on. */
    fun rememberApplied(input: CrashInput, fix: FixAction) {
        if (!share) return
        val (action, mod) = when (fix) {
            is FixAction.DisableMod -> "disable_mod" to fix.mod
            is FixAction.UpdateMod -> "update_mod" to fix.mod
            is FixAction.RemoveDuplicate -> "remove_duplicate" to fix.mod
            is FixAction.InstallProject -> return
        }
        val key = CrashFingerprint.keyOf(mod) ?: return
        // The fingerprint is built from the fixed mod alone.
        val fp = CrashFingerprint.of(input, listOf(mod)) ?: return
        val now = clock()
        val report = PendingReport(
            instanceId = input.instance.id, signature = fp.signature,
            minecraftVersion = fp.minecraftVersion, loader = fp.loader,
            findings = fp.findings, mods = fp.mods, action = action, mod = key, at = now,
        )
        store.update { s ->
            val kept = s.pending.filter {
                (now - it.at) in 0 until PENDING_TTL_MS &&
                    !(it.instanceId == report.instanceId && it.signature == report.signature && it.mod == key)
            }
            // Keeps the newest MAX_PENDING reports, since the new report is appended last.
            s.copy(pending = (kept + report).takeLast(MAX_PENDING))
        }
    }

    fun pendingFor(instanceId: String): List<PendingReport> = store.value.pending.filter {
        it.instanceId == instanceId && (clock() - it.at) in 0 until PENDING_TTL_MS
    }

    /** Drops this instance's pending reports queued before the session started and, if the run lasted at
     *  least [GOOD_RUN_SECONDS] without crashing and sharing is on, submits them. */
    suspend fun onSessionEnded(
        instanceId: String,
        startedAt: Long,
        crashed: Boolean,
        durationSeconds: Long,
    ) {
        // Only reports queued at or before the session start count, so a fix applied during this
        // run waits for the next one.
        val due = pendingFor(instanceId).filter { it.at <= startedAt }
        if (due.isEmpty()) return
        val dueSet = due.toSet()
        // Due reports are removed before any send, so they are dropped even after a crash, a short
        // run or a failed send, and are never retried.
        store.update { s -> s.copy(pending = s.pending.filterNot { it in dueSet }) }
        if (crashed || durationSeconds < GOOD_RUN_SECONDS || !share) return
        for (r in due) {
            try {
                api.report(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.info("Crash fix report not sent: {}", e.toString())
            }
        }
    }

    /**
     * Observes [GameSession]s through the injected [sessions] StateFlow; this only reads
     * [GameSession.state]. For a game with pending predictions it waits for the session to reach
     * Running, and when that session later exits it calls [onSessionEnded].
     */
    fun watch(
        scope: CoroutineScope,
        sessions: StateFlow<Map<String, GameSession>>,
    ) {
        val watching = mutableSetOf<GameSession>()  // dedupe per session
        scope.launch {
            sessions.collect { map ->
                for ((gameId, session) in map) {
                    // Skipped games are not added to watching, so a later emission with pending
                    // predictions can still start a watcher.
                    if (pendingFor(gameId).isEmpty()) continue
                    // The map is re-emitted on every change, so without this check each emission
                    // would start another watcher and report the same exit again.
                    if (!watching.add(session)) continue
                    // Await this session's RunState reaching a terminal-or-running state.
                    scope.launch {
                        // Stop watching a session that has not finished within a day.
                        withTimeoutOrNull(24L * 60 * 60 * 1000) {
                            val started = session.state.first { it is RunState.Running || it is RunState.Exited || it is RunState.Failed }
                            // A session that exits or fails before Running has no startedAt, so
                            // nothing is reported.
                            val running = started as? RunState.Running ?: return@withTimeoutOrNull
                            // still running -> keep observing until terminal
                            val terminal = session.state.first { it is RunState.Exited || it is RunState.Failed }
                            // Failed sessions end without a callback.
                            if (terminal is RunState.Exited) {
                                onSessionEnded(gameId, running.startedAt,
                                    terminal.crash != null, terminal.durationSeconds)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Asks for known crash fixes involving the mods being added, alongside the already-installed ones. */
    suspend fun predict(
        instance: Instance,
        adding: List<String>,
        installed: List<String>,
    ): List<KbFix> {
        // At most 10 valid keys are sent. Installed keys already among them are left out of rest.
        val add = adding.filter { CrashFingerprint.KEY.matches(it) }.distinct().take(10)
        if (add.isEmpty()) return emptyList()
        val rest = installed.filter { CrashFingerprint.KEY.matches(it) && it !in add }.distinct()
        return api.predict(instance.minecraftVersion, instance.loader.id, add, rest)
    }

    companion object {
        const val MAX_PENDING = 20
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val PENDING_TTL_MS = 7 * 24 * 60 * 60 * 1000L
        /** A run of at least this many seconds without a crash counts as a verified fix. */
        const val GOOD_RUN_SECONDS = 60L
    }
}
