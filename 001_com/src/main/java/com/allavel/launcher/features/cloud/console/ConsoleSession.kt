/*
 * Runs a live console for one server: a supervisor loop opens socket connections through the
 * transport, reads JSON event frames and publishes output lines, server state and stats as
 * StateFlows. Socket output and HTTPS log polls both go through one mutex-guarded append, and
 * replayed history is merged by overlap there. `start` launches the loop in the given scope and
 * `stop` cancels it and closes the channel. `send` reads the shared `channel` and `authed` flags
 * to choose between the socket and the HTTPS command endpoint.
 */
package com.allavel.launcher.features.cloud.console

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.str
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Drives a server console over a socket, reconnecting with backoff and falling back to HTTPS
 * log polling after repeated failures.
 *
 * Plain `console output` lines are published as they arrive; history-replay lines (the daemon's
 * reply to `send logs`) are merged by overlap so a reconnect doubles no history. Commands try the
 * live socket first and fall back to the HTTPS command endpoint.
 */
internal class ConsoleSession(
    private val api: ServerControl,
    private val serverId: String,
    private val scope: CoroutineScope,
    private val transport: ConsoleTransport,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val maxLines: Int = 2000,
    private val replayWindowMs: Long = 1500L,
) {
    private val log = LoggerFactory.getLogger(ConsoleSession::class.java)

    // Serializes the read-modify-write of `_output` in `append`, so the socket reader and the
    // polling job cannot overwrite each other's lines.
    private val lock = Mutex()
    private val _output = MutableStateFlow<List<String>>(emptyList())
    val output: StateFlow<List<String>> = _output.asStateFlow()

    private val _status = MutableStateFlow<ConsoleStatus>(ConsoleStatus.Connecting)
    val status: StateFlow<ConsoleStatus> = _status.asStateFlow()

    private val _serverState = MutableStateFlow<String?>(null)
    val serverState: StateFlow<String?> = _serverState.asStateFlow()

    private val _stats = MutableStateFlow<LiveStats?>(null)
    val stats: StateFlow<LiveStats?> = _stats.asStateFlow()

    // Written by the connection coroutine and read by `send` from other callers. `send` uses the
    // socket only while both this and `authed` are set.
    @Volatile private var channel: ConsoleChannel? = null
    @Volatile private var authed = false
    // Kept so that `start` is a no-op while the loop runs and `stop` can cancel it.
    private var job: Job? = null

    /** Number of socket connect attempts so far. */
    @Volatile
    var connects: Int = 0
        private set

    fun lines(): List<String> = _output.value

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    suspend fun stop() {
        // Cancelling the loop also cancels any polling job, through the `finally` in `run`.
        job?.cancel()
        job = null
        runCatching { channel?.close() }
        channel = null
        _status.value = ConsoleStatus.Closed
    }

    suspend fun send(command: String) {
        // For example, " /say hi " becomes "say hi"; anything longer than MAX_COMMAND characters
        // is cut to 512.
        val cmd = command.trim().removePrefix("/").take(MAX_COMMAND)
        if (cmd.isEmpty()) return
        val ch = channel
        // Until `auth success` arrives, commands go over HTTPS even if a socket is open.
        if (ch != null && authed) {
            ch.send(event("send command", cmd))
            return
        }
        api.command(serverId, cmd)
        // If the socket is down, hurry the non-live view so the command's effect shows fast.
        if (_status.value != ConsoleStatus.Live) pollOnce()
    }

    private suspend fun run() {
        var failures = 0
        var pollJob: Job? = null
        try {
            while (scope.isActive) {
                // During a failure streak the previous Polling or Reconnecting status is kept
                // rather than flashed back to Connecting.
                val t0 = if (failures == 0) ConsoleStatus.Connecting else _status.value
                _status.value = t0
                val result = runCatching { connectOnce() }
                val err = result.exceptionOrNull()
                // Cancellation is rethrown so that `stop` ends the loop instead of being counted
                // as a connection failure.
                if (err is CancellationException) throw err

                if (err is CloudApiException && err.status == 400) {
                    // A 400 means the server is offline: show its last logs and recheck later
                    // without counting a failure.
                    _status.value = ConsoleStatus.Offline
                    pollOnce()
                    sleep(OFFLINE_RECHECK_MS)
                    failures = 0
                    continue
                }

                when {
                    // An insecure socket URL jumps straight to the polling threshold. From 0
                    // failures it becomes 3, so polling starts in this same pass.
                    err is InsecureConsoleUrlException -> failures = max(failures + 1, POLL_AFTER_FAILURES)
                    // Only a connection that reached `auth success` resets the count; one that
                    // closed before authenticating counts as a failure.
                    result.isSuccess && result.getOrNull() == true -> failures = 0
                    else -> failures++
                }

                if (err != null) {
                    log.info("Console of server {} disconnected ({}); attempt {}", serverId, err.javaClass.simpleName, failures)
                }

                // At most one polling job runs at a time. Reconnect attempts keep going in this
                // loop while it polls.
                if (failures >= POLL_AFTER_FAILURES && pollJob?.isActive != true) {
                    _status.value = ConsoleStatus.Polling
                    pollJob = scope.launch {
                        while (isActive) {
                            runCatching { pollOnce() }
                            sleep(POLL_INTERVAL_MS)
                        }
                    }
                }
                // For example, 4 failures give an 8 second wait.
                val wait = backoffSeconds(failures)
                if (pollJob?.isActive != true) {
                    // The attempt number is at least 1, because an authenticated connection resets
                    // `failures` to 0 before it gets here.
                    _status.value = ConsoleStatus.Reconnecting(attempt = failures.coerceAtLeast(1), inSeconds = wait)
                }
                sleep(wait * 1000L)
            }
        } finally {
            pollJob?.cancel()
        }
    }

    /** One connect attempt. Returns true iff the socket authenticated (resets the failure budget). */
    private suspend fun connectOnce(): Boolean {
        // Counted before credentials are fetched, so attempts that fail early still count.
        connects++
        var creds = api.consoleCredentials(serverId)
        // The URL is checked before anything is opened; `run` treats this exception as an
        // immediate switch to polling.
        if (!KtorConsoleTransport.isAllowed(creds.socketUrl)) throw InsecureConsoleUrlException()
        val ch = transport.open(creds.socketUrl)
        channel = ch
        // Stays false until `auth success`, so `send` uses HTTPS during the handshake.
        authed = false
        var connected = false
        // Replay window: plain lines arriving within replayWindowMs after `auth success` are the
        // history replay; buffer them and merge by overlap once the window ends.
        var replayBuf: MutableList<String>? = null
        // Only meaningful while `replayBuf` is non-null.
        var windowEnd = 0L
        try {
            ch.send(event("auth", creds.token))
            while (true) {
                // null: the replay window is over; CLOSED: the socket was closed.
                val text: String? = if (replayBuf != null) {
                    // The next frame races the time left in the window. A timeout yields null, and
                    // a closed channel yields the CLOSED sentinel.
                    val remaining = windowEnd - System.currentTimeMillis()
                    if (remaining <= 0) null else select<String?> {
                        ch.incoming.onReceiveCatching { it.getOrNull() ?: CLOSED }
                        onTimeout(remaining) { null }
                    }
                } else {
                    ch.incoming.receiveCatching().getOrNull() ?: CLOSED
                }

                // Identity comparison, so only the sentinel object itself signals a closed socket.
                if (text === CLOSED) break
                if (text == null) {
                    // The window has ended, so the buffered history is merged by overlap against
                    // what is already shown.
                    replayBuf?.let { append(it, replayed = true) }
                    replayBuf = null
                    continue
                }
                // Frames that are not a JSON object with an `event` string are skipped.
                val msg = parse(text) ?: continue
                val (name, args) = msg
                // Re-authing inside the replay window keeps buffering.
                when (name) {
                    "token expiring" -> {
                        // Unlike the expired case, a failure here is not caught: it ends this
                        // connection attempt through the `finally` below.
                        creds = api.consoleCredentials(serverId)
                        ch.send(event("auth", creds.token))
                    }
                    "console output", "install output", "daemon message" -> {
                        // One arg can hold several lines. ["a\nb\n"] becomes ["a", "b"] once the
                        // empty piece is dropped.
                        val lines = args.flatMap { it.split('\n') }.map(::clean).filter(String::isNotEmpty)
                        val buf = replayBuf
                        if (buf != null) buf.addAll(lines) else append(lines, replayed = false)
                    }
                    "status" -> _serverState.value = args.firstOrNull()?.lowercase()
                    "daemon error" -> append(listOf(clean(args.firstOrNull() ?: "")).filter(String::isNotEmpty), replayed = false)
                    "stats" -> args.firstOrNull()?.let(::parseStats)?.let {
                        _stats.value = it
                        // A state inside stats overrides the last `status` event.
                        it.state?.let { s -> _serverState.value = s }
                    }
                    "auth success" -> {
                        authed = true
                        // From here `connectOnce` returns true even if the socket drops later,
                        // which resets the failure budget in `run`.
                        connected = true
                        _status.value = ConsoleStatus.Live
                        // The window opens before `send logs` is sent, so the history reply lands
                        // in the buffer instead of being appended directly.
                        replayBuf = mutableListOf()
                        windowEnd = System.currentTimeMillis() + replayWindowMs
                        ch.send(event("send logs"))
                        ch.send(event("send stats"))
                    }
                    "token expired", "jwt error" -> {
                        // Fetch fresh credentials and re-auth; if that fails, end this connection.
                        creds = runCatching { api.consoleCredentials(serverId) }.getOrNull() ?: break
                        ch.send(event("auth", creds.token))
                    }
                }
            }
            // Flushes history that was still buffered when the socket closed during the window.
            replayBuf?.let { append(it, replayed = true) }
        } finally {
            // Clearing these makes concurrent `send` calls fall back to HTTPS as soon as the
            // socket is gone.
            authed = false
            channel = null
            runCatching { ch.close() }
        }
        return connected
    }

    private suspend fun pollOnce() {
        // The last 150 lines are treated as a replay, so repeated polls add only lines not already
        // shown.
        val lines = api.logs(serverId, size = 150).map(::clean).filter(String::isNotEmpty)
        append(lines, replayed = true)
    }

    private suspend fun append(lines: List<String>, replayed: Boolean) {
        // Empty input emits nothing and skips the lock.
        if (lines.isEmpty()) return
        lock.withLock {
            val current = _output.value
            val fresh = if (replayed) mergeReplay(current, lines) else lines
            // Keeps the newest `maxLines`. With the default 2000, 1990 shown lines plus 20 new
            // ones leave the last 2000.
            if (fresh.isNotEmpty()) _output.value = (current + fresh).takeLast(maxLines)
        }
    }

    companion object {
        const val MAX_LINES = 2000
        const val MAX_COMMAND = 512
        const val POLL_AFTER_FAILURES = 3
        const val POLL_INTERVAL_MS = 3000L
        const val OFFLINE_RECHECK_MS = 15_000L
        const val REPLAY_WINDOW_MS = 1500L

        private const val CLOSED = "\u0000closed"

        /**
         * Matches CSI sequences (ESC, "[", parameters, final byte) and two-character ESC
         * sequences.
         */
        private val ANSI = Regex("\\u001B\\[[0-9;?]*[ -/]*[@-~]|\\u001B[@-Z\\\\-_]")
        /**
         * Tab (0x09) and line feed (0x0A) are kept; all other C0 controls and DEL are removed.
         */
        private val CONTROL = Regex("[\\u0000-\\u0008\\u000B-\\u001F\\u007F]")

        /** 1s · 2s · 4s · 8s · 15s · 30s. */
        fun backoffSeconds(failures: Int): Int = when {
            failures <= 1 -> 1
            failures == 2 -> 2
            failures == 3 -> 4
            failures == 4 -> 8
            failures == 5 -> 15
            else -> 30
        }

        /**
         * ANSI codes are stripped first, because removing ESC first would leave fragments such as
         * "[31m" behind. The result is capped at 4000 characters.
         */
        fun clean(line: String): String = CONTROL.replace(ANSI.replace(line, ""), "").trimEnd().take(4000)

        /**
         * Merges a replay into the shown log by overlap: after trimming the longest suffix of
         * [shown] that the replay repeats, the remainder is new. Without overlap, a replay that is
         * already fully visible near the end of [shown] yields no new lines; otherwise it is all new.
         */
        fun mergeReplay(shown: List<String>, replay: List<String>): List<String> {
            if (shown.isEmpty()) return replay
            val maxK = minOf(shown.size, replay.size)
            // Tries the longest overlap first. With shown [a,b,c] and replay [b,c,d], k=2 matches
            // and only [d] is returned.
            for (k in maxK downTo 1) {
                var match = true
                for (i in 0 until k) {
                    if (shown[shown.size - k + i] != replay[i]) {
                        match = false
                        break
                    }
                }
                if (match) return replay.drop(k)
            }
            // No suffix overlap: a replay that is already fully visible is suppressed (bounded scan).
            val tail = shown.takeLast(max(replay.size * 2, 50))
            // If the tail is shorter than the replay, there are no windows, so the whole replay
            // counts as new.
            if (tail.windowed(replay.size).any { it == replay }) return emptyList()
            return replay
        }

        /**
         * For example, event("send logs") yields {"event":"send logs","args":[]}.
         */
        fun event(name: String, vararg args: String): String = buildJsonObject {
            put("event", name)
            putJsonArray("args") { args.forEach { add(it) } }
        }.toString()

        /** Decodes `{"event":"…","args":["…"]}` → event name + string args; null on malformed input. */
        fun parse(text: String): Pair<String, List<String>>? {
            // Invalid JSON or a non-object root gives null rather than throwing.
            val root = runCatching { launcherJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
            val event = root["event"].str() ?: return null
            // Non-primitive args are dropped, and a missing or non-array `args` gives an empty
            // list.
            val args = (root["args"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.let { p -> p.str() } }
                .orEmpty()
            return event to args
        }

        fun parseStats(json: String): LiveStats? {
            val o = runCatching { launcherJson.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return null
            val net = o["network"] as? JsonObject
            return LiveStats(
                state = o["state"].str(),
                cpuPercent = o.doubleField("cpu_absolute"),
                memoryBytes = o.doubleField("memory_bytes")?.toLong(),
                rxBytes = net?.get("rx_bytes").str()?.toDoubleOrNull()?.toLong(),
                txBytes = net?.get("tx_bytes").str()?.toDoubleOrNull()?.toLong(),
                uptimeMs = o.doubleField("uptime")?.toLong(),
                diskBytes = o.doubleField("disk_bytes")?.toLong(),
            )
        }

        /**
         * A missing key or a non-primitive value gives null.
         */
        private fun JsonObject.doubleField(key: String): Double? =
            (this[key] as? JsonPrimitive)?.str()?.toDoubleOrNull()
    }
}
