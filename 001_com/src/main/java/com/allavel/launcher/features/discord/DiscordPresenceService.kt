package com.allavel.launcher.features.discord

import com.allavel.launcher.core.discord.DiscordActivity
import com.allavel.launcher.core.discord.DiscordConfig
import com.allavel.launcher.core.discord.DiscordRpcConnection
import com.allavel.launcher.core.discord.PresenceGame
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.game.launch.LaunchService
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.JsonObject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps the user's Discord Rich Presence in sync with what the launcher knows: the running Minecraft sessions
 * ([LaunchService.running]), the instance each is on, and the multiplayer server if there is one. It maps the most recently
 * started running game to an activity built by [DiscordActivity] and pushes it over the local Discord IPC channel; with
 * nothing running it shows an idle activity or clears the presence, per the user's settings.
 *
 * Wiring:
 *  - The IPC channel is opened through [connect], which may return null when Discord is unreachable; that case is retried
 *    quietly instead of reported as an error.
 *  - All IPC calls run on a single-threaded IO dispatcher. Without an application id the feature is disabled entirely.
 *  - Handshaking is lazy: it is attempted only once a non-null activity is due to be shown.
 *  - Failures are non-fatal: a failed handshake or SET_ACTIVITY closes the channel so the next attempt reconnects.
 *
 * Lifecycle: [start] subscribes to the run state and settings, and [close] tears the channel down.
 */
class DiscordPresenceService(
    private val scope: CoroutineScope,
    private val launcher: LaunchService,
    private val instances: InstanceManager,
    private val settings: SettingsRepository,
    private val os: OsFamily,
    /** The Discord application id, or null when none is configured. */
    private val appId: String? = DiscordConfig.appId(),
    /** Opens an IPC channel, or returns null when Discord is unreachable. */
    private val connect: (OsFamily) -> DiscordRpcConnection? = { DiscordRpcConnection.open(it) },
) {

    /** Whether presence can run at all, i.e. an application id is configured. */
    val available: Boolean get() = appId != null

    private val log: Logger = LoggerFactory.getLogger(DiscordPresenceService::class.java)

    /** Single-threaded IO dispatcher that runs the blocking IPC calls. */
    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** Our pid, sent with each SET_ACTIVITY frame. */
    private val pid: Long = ProcessHandle.current().pid()

    /** The live channel to Discord, or null while none is connected. */
    private var connection: DiscordRpcConnection? = null

    /** What is currently shown, to skip a redundant SET_ACTIVITY frame for an unchanged activity. Touched only on [io]. */
    private var shown: JsonObject? = null

    @OptIn(ExperimentalCoroutinesApi::class)
    fun start() {
        if (appId == null) {
            log.info("Discord Rich Presence disabled: no Discord application id (set -D{}=<id>)", "allavel.discord.appId")
            return
        }
        // combine re-evaluates on a change to either flow, and distinctUntilChanged then drops
        // activities that compare equal as JSON.
        scope.launch {
            // A game is shown once it runs, a change [LaunchService.running] does not announce (it lists a game from
            // the moment it prepares), so the state of each session is followed too.
            val states = launcher.sessions.flatMapLatest { s -> merge(*s.values.map { it.state }.toTypedArray()) }
            combine(launcher.running, settings.state, states.onStart { emit(RunState.Idle) }) { runningIds, current, _ ->
                desired(runningIds, current)
            }
                .distinctUntilChanged()
                .collectLatest { activity ->
                    // Retry while we have something to show and the update did not land (Discord not running, or a transient
                    // failure). `collectLatest` cancels this loop as soon as the desired activity changes.
                    var applied = withContext(io) { apply(activity) }
                    // A null activity is never retried. Its apply always returns true unless close
                    // throws, and even then the loop ends because activity is null.
                    while (!applied && activity != null) {
                        delay(RETRY_MS)
                        applied = withContext(io) { apply(activity) }
                    }
                }
        }
    }

    /** The activity to show for the current run state, per the user's presence settings. */
    internal fun desired(running: Set<String>, current: LauncherSettings): JsonObject? {
        // Both the beta flag and the user's toggle must be on; otherwise the presence is cleared.
        if (!current.isEnabled(BetaFeature.DISCORD_PRESENCE) || !current.discordPresence) return null
        val language = current.language.resolve()
        // Show the most recently started running game.
        val game = running.mapNotNull { gameOf(it) }.maxByOrNull { it.startedAtMillis }
        return if (game != null) {
            DiscordActivity.playing(game, current.discordShowServer, language)
        } else if (current.discordShowIdle) {
            DiscordActivity.idle(language)
        } else {
            null
        }
    }

    /** Builds the presence view of one running instance, or null while it is not counted as running. */
    private fun gameOf(instanceId: String): PresenceGame? {
        val session = launcher.session(instanceId) ?: return null
        // A session that exists but is not yet, or no longer, Running is not shown.
        val run = session.state.value as? RunState.Running ?: return null
        val instance = instances.get(instanceId) ?: return null
        val server = (session.quickPlay as? QuickPlay.Multiplayer)?.let { DiscordActivity.serverLabel(it.host, it.port) }
        // A non-vanilla instance shows its loader; a vanilla run with the client addon shows as Allavel Client.
        val loader = when {
            instance.loader != LoaderType.VANILLA -> instance.loader.displayName
            // withClient is nullable, and null counts as without the client.
            session.withClient == true -> "Allavel Client"
            else -> null
        }
        return PresenceGame(instance.name, instance.minecraftVersion, loader, server, run.startedAt)
    }

    /**
     * Pushes [activity] to Discord over the IPC channel, handshaking first if needed. A connection is created only when there is
     * actually something to show. Returns false when the channel is unavailable or anything has gone wrong, to signal a retry;
     * a failure tears the channel down so the next attempt reconnects.
     */
    private fun apply(activity: JsonObject?): Boolean {
        try {
            if (activity == null) {
                // Nothing to show: clear anything we broadcast, then release the channel. Do not open one if there is none.
                connection?.let { live ->
                    runCatching { live.setActivity(pid, null) }
                    live.close()
                }
                connection = null
                shown = null
                return true
            }
            // The channel is stored only after its handshake succeeds, so a failed handshake
            // leaves connection null and the next attempt opens a fresh one. appId cannot be null
            // here, because start subscribes only when it is set.
            val live = connection ?: connect(os)?.also { fresh ->
                fresh.handshake(appId!!)
                connection = fresh
            }
            // Null here means Discord is not reachable: skip quietly and retry, rather than report this as an error.
            if (live == null) return false
            // Skip resending an unchanged activity.
            if (shown != activity) live.setActivity(pid, activity)
            // If setActivity throws, this line is skipped and the catch resets shown, so the next
            // attempt resends the activity.
            shown = activity
            return true
        } catch (e: CancellationException) {
            throw e // Cooperative cancellation must propagate, never be treated as a recoverable failure.
        } catch (e: Throwable) {
            // Logged at debug because an unreachable Discord is routine.
            log.debug("Discord Rich Presence unavailable: {}", e.toString())
            runCatching { connection?.close() }
            connection = null
            shown = null
            return false
        }
    }

    /** Tears the channel down. */
    fun close() {
        // Close errors are ignored so teardown always drops the reference.
        runCatching { connection?.close() }
        connection = null
    }

    companion object {
        /** Delay between retries while something is to be shown but Discord is not reachable. */
        private const val RETRY_MS = 30_000L
    }
}
