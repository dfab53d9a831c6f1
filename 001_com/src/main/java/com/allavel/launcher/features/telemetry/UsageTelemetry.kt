package com.allavel.launcher.features.telemetry

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.update.InstallChannels
import com.allavel.launcher.features.modtools.boost.SetStatus
import com.allavel.launcher.features.modtools.boost.perfSetState
import com.allavel.launcher.features.perf.perf
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.RunState
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * Aggregated usage statistics: feature counts and game launches.
 * Three layers: in memory -> pending in [store] -> [sendIfDue] over the network, at most once every 20 hours.
 */
class UsageTelemetry(
    path: Path,
    /** Ships the prepared JSON to the server. false = not sent right now, retry later. */
    private val send: suspend (String) -> Boolean,
    private val appVersion: String,
    private val os: UsageOs,
    private val installer: UsageInstaller,
    private val isPackaged: () -> Boolean,
    private val env: () -> Map<String, String?> = System::getenv,
    private val property: (String) -> String? = System::getProperty,
    private val clock: () -> Long = System::currentTimeMillis,
    private val jitterMs: () -> Long = { Random.nextLong(0, JITTER_MS) },
) {
    private val log = LoggerFactory.getLogger(UsageTelemetry::class.java)
    // A file that exists but won't decode counts as unreadable, so the store falls back to a
    // disabled default. A missing file gets the normal default.
    private val unreadable = Files.exists(path) && runCatching {
        launcherJson.decodeFromString(UsageFile.serializer(), Files.readString(path))
    }.isFailure
    val store = JsonFileStore(path, UsageFile.serializer(), launcherJson) {
        if (unreadable) UsageFile(enabled = false) else UsageFile()
    }

    private val mem = HashMap<UsageFeature, Int>()

    init {
        if (unreadable) {
            log.warn("Usage statistics file {} is unreadable; usage statistics stay off", path)
            // Writes the disabled default over the undecodable file, so the off state sticks on
            // the next start. A failed write is ignored.
            runCatching { store.persist() }
        }
    }

    /** Hard kill switch from the environment: ALLAVEL_TELEMETRY=0 / DO_NOT_TRACK=1 / -Dallavel.telemetry=0. */
    fun killed(): Boolean {
        // Null gives false for both checks. Values are trimmed and compared case-insensitively, so
        // " FALSE " switches telemetry off.
        fun isOff(v: String?) = v?.trim().let { it == "0" || it.equals("false", ignoreCase = true) }
        fun isOn(v: String?) = v?.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        val e = env()
        // Any one of the three switches is enough to kill telemetry.
        return isOff(property("allavel.telemetry")) || isOff(e["ALLAVEL_TELEMETRY"]) || isOn(e["DO_NOT_TRACK"])
    }

    fun active(): Boolean = store.value.enabled && !killed()

    fun setEnabled(on: Boolean) {
        // Turning off drops both the unflushed counts and everything pending, so nothing from
        // before the opt-out is sent later.
        if (!on) synchronized(mem) { mem.clear() }
        store.update { it.copy(enabled = on, pending = if (on) it.pending else UsagePending()) }
    }

    /** Counts one use of the feature [id]. Unknown ids are ignored; each feature stops at 50 pending. */
    fun count(id: String) {
        runCatching {
            val f = UsageReport.feature(id) ?: return
            if (!active()) return
            synchronized(mem) {
                // The cap of 50 covers stored plus unflushed counts together, so a feature can
                // never exceed 50 in one report.
                val total = (store.value.pending.features[f] ?: 0) + (mem[f] ?: 0)
                if (total < 50) mem[f] = (mem[f] ?: 0) + 1
            }
        }
    }

    /** Persists the in-memory counts so far. Once a minute and at shutdown. */
    fun flush() {
        // Takes a snapshot and clears it under the lock, then does the slower store write outside
        // it.
        val drained = synchronized(mem) { HashMap(mem).also { mem.clear() } }
        if (drained.isEmpty()) return
        try {
            store.update { it.copy(pending = it.pending.copy(features = mergeCounts(it.pending.features, drained))) }
        } catch (e: Exception) {
            // Puts the drained counts back after a failed write so the next flush retries them.
            synchronized(mem) { drained.forEach { (f, n) -> mem[f] = (mem[f] ?: 0) + n } }
            log.debug("Usage counts not saved: {}", e.toString())
        }
    }

    private fun mergeCounts(base: Map<UsageFeature, Int>, extra: Map<UsageFeature, Int>): Map<UsageFeature, Int> =
        (HashMap(base).apply { extra.forEach { (f, n) -> put(f, minOf(50, (get(f) ?: 0) + n)) } }).toSortedMap()

    /** The pending data plus the counts that haven't been flushed yet. */
    private fun pendingNow(): UsagePending {
        val base = store.value.pending
        val m = synchronized(mem) { HashMap(mem) }
        return if (m.isEmpty()) base else base.copy(features = mergeCounts(base.features, m))
    }

    fun recordLaunch(launch: UsageLaunch) {
        if (!active()) return
        // Only the 10 most recent launches are kept. Older ones are dropped first.
        store.update { it.copy(pending = it.pending.copy(launches = (it.pending.launches + launch).takeLast(10))) }
    }

    private fun body(pending: UsagePending) = UsageReport.fit(
        UsageBody(1, appVersion, os, installer, pending.features, pending.launches),
    )

    /** Exactly what would get sent now. */
    fun preview(): String = prettyJson.encodeToString(UsageBody.serializer(), body(pendingNow()))

    fun payload(): String = UsageReport.encode(body(pendingNow()))

    fun status(): JsonObject {
        val on = active()
        // While off, the payload is an empty string and is never built.
        return buildJsonObject { put("on", on); put("payload", JsonPrimitive(if (on) payload() else "")) }
    }

    /**
     * Sends what's pending if nothing's been sent for at least [MIN_GAP_MS]. Nothing goes out
     * when [active] is off or the launcher isn't packaged.
     */
    suspend fun sendIfDue(): Boolean {
        // Flushes first so the sent snapshot includes counts still in memory.
        flush()
        val f = store.value
        if (!active() || !isPackaged()) return false
        if (f.pending.features.isEmpty() && f.pending.launches.isEmpty()) return false
        // A lastSent of 0 means nothing has been sent yet, so the first send doesn't wait out the
        // gap.
        if (f.lastSent != 0L && clock() - f.lastSent < MIN_GAP_MS) return false
        val sent = f.pending
        // Cancellation is rethrown so a stopping scope isn't mistaken for a failed send.
        val ok = try { send(UsageReport.encode(body(sent))) } catch (c: CancellationException) { throw c } catch (e: Exception) {
            log.debug("Usage statistics not sent: {}", e.toString()); false
        }
        if (!ok) return false
        store.update { u ->
            val rest = u.pending.features.mapNotNull { (k, n) -> (n - (sent.features[k] ?: 0)).takeIf { it > 0 }?.let { k to it } }.toMap().toSortedMap()
            // Drops sent launches from the front, keeping any appended after the snapshot.
            u.copy(pending = UsagePending(rest, u.pending.launches.drop(sent.launches.size)), lastSent = clock())
        }
        return true
    }

    /**
     * Launcher lifecycle: a count flush every [FLUSH_MS], a first send attempt after [firstDelayMs]
     * plus jitter, then every [RETRY_MS]. Nothing is sent before [MIN_GAP_MS] has passed anyway.
     */
    fun startSending(scope: CoroutineScope, firstDelayMs: Long = FIRST_DELAY_MS) {
        scope.launch(Dispatchers.IO) {
            while (true) { delay(FLUSH_MS); runCatching { flush() } }
        }
        scope.launch(Dispatchers.IO) {
            // The random extra of 0 to 30 s spreads out first sends from launchers started at the
            // same moment.
            delay(firstDelayMs + jitterMs())
            while (true) {
                try { sendIfDue() } catch (c: CancellationException) { throw c } catch (e: Exception) { log.debug("Usage statistics: {}", e.toString()) }
                delay(RETRY_MS)
            }
        }
    }

    /**
     * Watches the sessions and, per session, waits for its end. A real exit goes to [onExit]
     * together with the start time, if one was seen.
     */
    fun watchGames(
        scope: CoroutineScope,
        sessions: StateFlow<Map<String, GameSession>>,
        onExit: suspend (GameSession, RunState.Exited, startedAt: Long?) -> Unit,
    ) {
        // The identity set tracks session instances rather than equal values.
        val seen = Collections.newSetFromMap(IdentityHashMap<GameSession, Boolean>())
        scope.launch(Dispatchers.IO) {
            sessions.collect { map ->
                val fresh: List<GameSession>
                synchronized(seen) {
                    // Forgets sessions that left the map, so the set doesn't grow without limit.
                    seen.retainAll(map.values.toSet())
                    // add() is true only the first time, so each session gets exactly one watcher
                    // even though collect fires on every map change.
                    fresh = map.values.filter { seen.add(it) }
                }
                fresh.forEach { session ->
                    launch {
                        var startedAt: Long? = null
                        val end = session.state.first { st ->
                            if (st is RunState.Running) startedAt = st.startedAt
                            st is RunState.Exited || st is RunState.Failed
                        }
                        // Failed sessions are not recorded as launches.
                        if (end !is RunState.Exited) return@launch
                        runCatching { onExit(session, end, startedAt) }.onFailure { log.debug("Usage launch not counted: {}", it.toString()) }
                    }
                }
            }
        }
    }

    companion object {
        const val FIRST_DELAY_MS = 60_000L
        const val JITTER_MS = 30_000L
        /**
         * One hour.
         */
        const val RETRY_MS = 60L * 60L * 1000L
        /**
         * 72,000,000 ms is 20 hours.
         */
        const val MIN_GAP_MS = 72_000_000L
        const val FLUSH_MS = 60L * 1000L
        const val CONFIG = "config/enzonicclient.json"

        private const val ENDPOINT = "/v1/telemetry/usage"
        private const val SETTLE_MS = 3_000L

        /** POSTs the JSON to [url] through the shared client; a success status counts as sent. */
        fun httpSender(http: HttpClient, url: String): suspend (String) -> Boolean = { json ->
            http.post(url) { contentType(ContentType.Application.Json); setBody(json) }.status.isSuccess()
        }

        /** Stored at `telemetry/usage.json` under the launcher root. */
        fun create(services: AppServices): UsageTelemetry = UsageTelemetry(
            path = services.paths.root.resolve("telemetry").resolve("usage.json"),
            send = httpSender(services.http, services.endpoints.allavelApi + ENDPOINT),
            appVersion = UsageReport.appVersion(AppInfo.version),
            os = UsageReport.os(services.platform.os),
            installer = UsageReport.installer(InstallChannels.current.id),
            isPackaged = { services.updates.isPackaged() },
        )

        /** Wires the game watcher, the counter sink, the shutdown flush and the sender. */
        fun start(services: AppServices) {
            val usage = services.usage
            // When killed, there is no watcher, no counter sink, no shutdown hook and no sender.
            if (usage.killed()) return
            usage.watchGames(
                services.scope,
                services.launcher.sessions,
            ) { session, exited, startedAt ->
                if (!usage.active()) return@watchGames
                delay(SETTLE_MS) // wait before reading the instance's files
                collect(services, session, exited, startedAt)?.let { usage.recordLaunch(it) }
            }
            UsageCounter.sink = { usage.count(it) }
            // Save the in-memory counts at shutdown; failures are ignored.
            Runtime.getRuntime().addShutdownHook(Thread { runCatching { usage.flush() } })
            usage.startSending(services.scope)
        }

        /**
         * An exited game session → a [UsageLaunch], or null if the instance's client config
         * has telemetry off.
         */
        private fun collect(
            services: AppServices,
            session: GameSession,
            exited: RunState.Exited,
            startedAt: Long?,
        ): UsageLaunch? {
            val instance = services.instances.get(session.instanceId)
            // A missing or unreadable config gives null text, which is passed on to parseConfig.
            val text = runCatching { Files.readString(services.instances.gameDir(session.instanceId).resolve(CONFIG)) }.getOrNull()
            val config = UsageReport.parseConfig(text)
            if (!config.telemetry) return null
            val inst = instance
            // Any recorded crash marks the launch as crashed.
            val crashed = exited.crash != null
            val applied = services.perfSetState.read(session.instanceId)
            val bench = UsageReport.benchOf(services.perf.benchmark.runs(session.instanceId), applied?.appliedAt, startedAt)
            return UsageReport.launch(
                version = inst?.minecraftVersion,
                loader = UsageReport.loader(inst?.loader),
                withClient = session.withClient == true,
                modules = config.modules,
                crashed = crashed,
                crashKind = if (crashed) UsageReport.crashCategory(exited.crash?.reportFile) else null,
                perfSet = applied?.status == SetStatus.APPLIED || applied?.status == SetStatus.PARTIAL,
                bench = bench,
            )
        }
    }
}
