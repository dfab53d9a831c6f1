package com.allavel.launcher.features.playtime

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.launch.RunState
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * Samples running games into play-session intervals and persists them.
 */
class PlaytimeService(
    dir: Path,
    private val observe: () -> List<GameObservation>,
    private val scope: CoroutineScope,
    /** Beta gate, read on every tick. */
    private val isEnabled: () -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    private val log = LoggerFactory.getLogger(PlaytimeService::class.java)
    private val sessionStore = JsonFileStore(
        dir.resolve("sessions.json"),
        SessionsFile.serializer(),
        launcherJson,
        default = { SessionsFile() },
    )

    val sessions: StateFlow<SessionsFile>
        get() = sessionStore.state

    private val lock = Any()
    private var started = false

    /** Starts sampling every [tickMs] on the IO dispatcher. Idempotent. */
    fun start(tickMs: Long = 15_000L) {
        // Checked and set under the lock so concurrent callers launch only one loop.
        synchronized(lock) {
            if (started) return
            started = true
        }
        scope.launch(Dispatchers.IO) {
            while (true) {
                runCheckedLoopBody(log, "Playtime sampling tick failed") { tick() }
                delay(tickMs)
            }
        }
    }

    fun live(now: Long = clock()): List<PlaySession> = observe().mapNotNull { o ->
        val start = o.startedAt ?: return@mapNotNull null
        PlaySession(o.instanceId, start, now, o.server, open = true)
    }

    fun stats(now: Long = clock()): PlaytimeStats =
        Playtime.stats(recorded(sessionStore.value), live(now), now, zone())

    /** Drops open intervals whose game is still running; those are reported by [live] instead. */
    private fun recorded(file: SessionsFile): SessionsFile {
        // These intervals would otherwise count twice, since [live] reports them with the end set
        // to now.
        val kept = file.sessions.filterNot { s ->
            s.open && isRunning(s)
        }
        return file.copy(sessions = kept)
    }

    private fun isRunning(s: PlaySession): Boolean =
        observe().any { it.startedAt == s.start && it.instanceId == s.instanceId }

    /** One sampling pass; records only while the beta gate is on. Runs under [lock]. */
    fun tick(now: Long = clock()) = synchronized(lock) {
        // While the gate is off, open intervals stay open until a later enabled tick closes them.
        if (!isEnabled()) return@synchronized
        record(observe(), now)
    }

    private fun record(games: List<GameObservation>, now: Long) {
        val running = games.filter { it.startedAt != null }
        sessionStore.update { file ->
            val list = file.sessions.toMutableList()
            // Update or open a live interval for each currently-running game.
            for (g in running) {
                val i = list.indexOfFirst { it.open && it.instanceId == g.instanceId && it.start == g.startedAt }
                when {
                    // Safe to assert: `running` holds only observations with a start time.
                    i < 0 -> list += PlaySession(g.instanceId, g.startedAt!!, now, g.server, open = true)
                    // Extends the end only once it trails by a minute or more, so with the default
                    // 15 s tick a running interval is written about every fourth tick and its end
                    // can lag real time by up to 60 s.
                    now - list[i].end >= 60_000L -> list[i] = list[i].copy(end = now)
                }
            }
            // Close any open interval whose game is no longer running.
            for (i in list.indices) {
                val s = list[i]
                // Matching on start as well as instance means a relaunch of the same instance
                // closes the old interval and opens a new one.
                if (s.open && running.none { it.instanceId == s.instanceId && it.startedAt == s.start }) {
                    // Exit observations carry no start time, so they are matched by instance only.
                    val exit = games.firstOrNull { it.instanceId == s.instanceId && it.exitedAfterSeconds != null }
                    val end = exit?.exitedAfterSeconds?.let { sec ->
                        val exact = s.start + sec * 1000
                        // The exit duration gives a precise end, e.g. start 1_000_000 plus 90 s is
                        // 1_090_000, but it is used only if it lies between the last sampled end
                        // and now; otherwise the sampled end stands.
                        if (exact >= s.end && exact <= now) exact else s.end
                    } ?: s.end
                    list[i] = s.copy(end = end, open = false)
                }
            }
            // Compact the recorded sessions.
            Playtime.compact(file.copy(sessions = list), now, zone())
        }
    }

    companion object {
        /** Legacy limits file, removed by [removeLegacyLimits]. */
        const val LEGACY_LIMITS_FILE = "limits.json"

        /** Deletes the legacy `limits.json` in [dir]; returns whether it existed. */
        fun removeLegacyLimits(dir: Path): Boolean =
            Files.deleteIfExists(dir.resolve(LEGACY_LIMITS_FILE))

        /** `"host"` (default port) or `"host:port"` for a Quick Play multiplayer; null otherwise. */
        fun serverOf(quickPlay: QuickPlay?): String? = (quickPlay as? QuickPlay.Multiplayer)?.let { mp ->
            if (mp.port == 25565) mp.host else "${mp.host}:${mp.port}"
        }

        /** Returns the `PlaytimeService` registered as a feature of [services]. */
        fun of(services: AppServices): PlaytimeService =
            services.feature(PlaytimeService::class) {
                val launcher = services.launcher
                PlaytimeService(
                    dir = services.paths.root.resolve("playtime"),
                    observe = {
                        launcher.sessions.value.values.mapNotNull { s ->
                            when (val st = s.state.value) {
                                is RunState.Running -> GameObservation(s.instanceId, st.startedAt, serverOf(s.quickPlay), null)
                                is RunState.Exited -> GameObservation(s.instanceId, null, serverOf(s.quickPlay), st.durationSeconds)
                                else -> null
                            }
                        }
                    },
                    scope = services.scope,
                    isEnabled = { services.settings.current.isEnabled(BetaFeature.PLAYTIME_STATS) },
                )
            }
    }
}

/** One pass of a background loop: a failure is logged as [message] and the loop goes on; cancellation propagates. */
internal inline fun runCheckedLoopBody(log: org.slf4j.Logger, message: String, body: () -> Unit) {
    try {
        body()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        log.warn(message, e)
    }
}
