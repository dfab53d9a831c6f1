package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.features.hosting.share.TargetPolicy
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * The reverse tunnel between the owner's PC and Allavel Relay.
 *
 * Outline of a session:
 *
 * 1. Dial the relay control port and send `hello`, including the stored
 *    tunnel token when there is one.
 * 2. Wait for `welcome`; it carries the public endpoint and the token, which
 *    is stored when it changed.
 * 3. For every player the relay sends `open` with a connection id.
 *    We dial the relay again on a fresh data connection, send
 *    `attach`, and wait for `attached`; after that the socket is a
 *    pure byte pipe spliced to the local Minecraft server. A failed
 *    forward is reported with `reject`.
 * 4. `ping` is answered with `pong`; `bye` announces a relay restart.
 *
 * Reconnection is automatic: every disconnect is a [TunnelState.Retrying]
 * with exponential backoff and jitter (1 s → 60 s), and the token in
 * [TunnelTokenStore] is reused so the public endpoint stays the same.
 *
 * The TLS handshake validates the relay hostname, or the relay's pins when
 * [TunnelConfig.pins] is set; without TLS the connection is cleartext.
 *
 * [TunnelState.Failed] is only reached for relay errors that retrying cannot
 * fix (`unsupported_version`, `bad_request`); the loop then stops.
 */
class TunnelClient(
    private val config: TunnelConfig,
    private val tokens: TunnelTokenStore,
    private val scope: CoroutineScope,
    /** Connect timeout for one dial of the relay. */
    private val connectTimeoutMillis: Int = 10_000,
    /**
     * Fetches a fresh tunnel config before every connection attempt. Null
     * (or a null result) keeps the fixed [config]. A fetch failure does not
     * stop the loop: it is reported, backed off and retried.
     */
    private val relayProvider: (suspend () -> TunnelConfig?)? = null,
) {
    private val log = LoggerFactory.getLogger(TunnelClient::class.java)

    private val _state = MutableStateFlow<TunnelState>(TunnelState.Stopped)

    /** Observed by the tunnel screen for the online/retry indicator. */
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    private val _activeConnections = MutableStateFlow(0)

    /** Data connections currently forwarded, for the tunnel screen. */
    val activeConnections: StateFlow<Int> = _activeConnections.asStateFlow()

    @Volatile private var job: Job? = null
    /** The config of the connection being made right now. */
    @Volatile private var current: TunnelConfig = config
    /** Hostname from the relay's last `wrong_node` rejection; used with the
     *  fixed config when no relay provider is set. */
    @Volatile private var redirectHost: String? = null
    @Volatile private var control: Socket? = null
    /** Open data connections, tracked so [stop] can close them. */
    private val dataSockets = ConcurrentHashMap.newKeySet<Socket>()

    /** Data connections currently forwarded to the local server. */
    private val connectionCount = AtomicInteger()

    /** Every tunnel forward open right now, counted from its `open` until
     *  the forward ends or fails; capped at [MAX_FORWARDS]. */
    private val forwards = AtomicInteger()

    /** The owner's block-and-log rules, wired by the host. A connection
     *  from a blocked address is `reject`ed before its `attach`. */
    @Volatile var observer: ConnectionObserver? = null

    val isRunning: Boolean get() = job?.isActive == true

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) { runLoop() }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Closing the control socket unblocks a read stuck in session; the control socket is set
        // only after its dial completes.
        runCatching { control?.close() }
        // Closing these ends both pump threads of each forward, which then unregister themselves.
        dataSockets.forEach { runCatching { it.close() } }
        dataSockets.clear()
        _state.value = TunnelState.Stopped
    }

    private suspend fun runLoop() {
        var backoff = 1_000L
        // Restarts without waiting that are left; reset once a session is welcomed.
        var immediateRetries = 0
        // A null job must count as running: launch can start this loop before start() has stored
        // the job. After stop() the job is cancelled, so the next delay or ensureActive ends the
        // loop.
        while (scope.isActive && job?.isActive != false) {
            val attemptStart = System.currentTimeMillis()
            var established = false
            var sleep = 0L
            // False for the fixed "paused" poll: no jitter and no reset to 1 s.
            var jitter = true
            val problem: TunnelProblem
            try {
                _state.value = TunnelState.Connecting
                // A fresh config from the provider when there is one; otherwise
                // the fixed config, moved to the `wrong_node` host if one was named.
                val fetched = relayProvider?.invoke()
                // Set before session() so the unreachable report and the retry log name the relay
                // of this attempt.
                current = when {
                    fetched != null -> fetched
                    else -> {
                        val redirect = redirectHost
                        when {
                            // The port of the configured relay is kept: redirect "b" with relay
                            // "a:4000" dials "b:4000".
                            redirect != null -> config.copy(
                                relay = redirect + ":" + parseAddress(config.relay).second,
                            )
                            else -> config
                        }
                    }
                }
                session {
                    established = true
                    immediateRetries = 0
                }
            } catch (t: kotlinx.coroutines.CancellationException) {
                // Structured cancellation, not a transport failure.
                throw t
            } catch (t: RelayAccountException) {
                currentCoroutineContext().ensureActive()
                log.warn(
                    "Allavel Relay control plane: {} ({})",
                    t.kind, t.code,
                )
                problem = TunnelProblem.Account(t)
                sleep = when (t.kind) {
                    // Rate limiting waits at least 30 s; the account problems below wait at least
                    // 60 s.
                    RelayAccountException.Kind.RATE_LIMITED -> maxOf(backoff, 30_000L)
                    RelayAccountException.Kind.SIGN_IN_AGAIN,
                    RelayAccountException.Kind.SUSPENDED,
                    RelayAccountException.Kind.UPGRADE_REQUIRED,
                    RelayAccountException.Kind.ANON_LIMIT,
                    RelayAccountException.Kind.ANON_DISABLED,
                    RelayAccountException.Kind.DEVICE_BANNED,
                    RelayAccountException.Kind.CLOCK,
                    -> maxOf(backoff, 60_000L)
                    else -> backoff
                }
            } catch (t: TunnelRelayException) {
                currentCoroutineContext().ensureActive()
                problem = TunnelProblem.RelayError(t.code, t.message)
                sleep = backoff
                when (t.code) {
                    "auth_required", "wrong_node" -> {
                        // Drop the token and resolve the relay again, without
                        // waiting for up to MAX_IMMEDIATE_RETRIES attempts.
                        log.info(
                            "Relay answered {} ({}); resolving the relay and token again",
                            t.code,
                            t.message,
                        )
                        // wrong_node names the host to use instead; only a bare
                        // host name (no port, no spaces) is accepted.
                        if (t.code == "wrong_node" && relayProvider == null) {
                            val candidate = t.message.trim()
                            // An unusable name clears any earlier redirect, so the next attempt
                            // returns to config.relay.
                            redirectHost = candidate
                                .takeIf {
                                    it.isNotEmpty() &&
                                        !it.contains(':') &&
                                        !it.contains(' ')
                                }
                        }
                        // Without a token the next hello asks the relay for a new tunnel.
                        tokens.save(null)
                        if (immediateRetries < MAX_IMMEDIATE_RETRIES) {
                            immediateRetries++
                            sleep = 0L
                        }
                    }
                    "rate_limited", "too_many_tunnels", "no_ports" -> sleep = maxOf(backoff, 30_000L)
                    "paused" -> {
                        // Stay disconnected but poll slowly in case the
                        // tunnel is resumed.
                        log.warn("Tunnel is paused by Allavel Relay: {}", t.message)
                        sleep = 60_000L
                        jitter = false
                    }
                    "unsupported_version", "bad_request" -> {
                        // Retrying the same hello reproduces the same failure:
                        // stop the loop and report it.
                        log.error("Tunnel stopped: relay error {} {}", t.code, t.message)
                        // Failed is final: returning ends the job, so isRunning turns false.
                        _state.value = TunnelState.Failed(problem)
                        return
                    }
                    "unknown_token" -> {
                        log.warn("Relay does not know our tunnel token; requesting a new tunnel")
                        tokens.save(null)
                        // With a fixed relay this immediate retry is not counted against
                        // MAX_IMMEDIATE_RETRIES; the token has been dropped, so the next hello
                        // differs.
                        if (relayProvider == null) {
                            // Fixed relay: reconnect immediately with a fresh token.
                            sleep = 0L
                        } else if (immediateRetries < MAX_IMMEDIATE_RETRIES) {
                            immediateRetries++
                            sleep = 0L
                        }
                    }
                }
            } catch (t: TunnelPinException) {
                currentCoroutineContext().ensureActive()
                // The relay's certificate matched none of the pins.
                log.error("Tunnel refused the relay node: {}", t.message)
                problem = TunnelProblem.PinRejected(t.relay, t.got, t.expected)
                // Forget the relay recorded with the stored token.
                tokens.forgetRelay()
                // At least 5 s before trying again after a pin mismatch.
                sleep = maxOf(backoff, 5_000L)
            } catch (t: IOException) {
                // If stop() cancelled the job, closing the socket makes the pending read fail.
                // This rethrows the cancellation instead of reporting a Retrying state after stop.
                // The other handlers do the same.
                currentCoroutineContext().ensureActive()
                // Network down, laptop sleeping, relay restarting.
                problem = if (established || !isUnreachable(t)) {
                    TunnelProblem.Disconnected(describe(t))
                } else {
                    TunnelProblem.RelayUnreachable(current.relay, describe(t))
                }
                sleep = backoff
            } catch (t: Exception) {
                currentCoroutineContext().ensureActive()
                // An unexpected failure must not kill the loop.
                log.warn("Tunnel session failed unexpectedly", t)
                problem = TunnelProblem.Disconnected(t.toString())
                sleep = backoff
            } finally {
                // Every way out of an attempt drops the control socket.
                runCatching { control?.close() }
                control = null
            }
            // A session that stayed up for more than 30 s resets the backoff.
            if (established && System.currentTimeMillis() - attemptStart > 30_000) {
                backoff = 1_000
                // The paused poll sets jitter false, so it stays at exactly 60 s even after a long
                // session.
                if (sleep != 0L && jitter) sleep = 1_000
            } else {
                // Doubling from 1 s gives 2, 4, 8, 16, 32 and then 60 s, where it stays until a
                // long session resets it.
                backoff = (backoff * 2).coerceAtMost(60_000)
            }
            // Jitter of up to a quarter of the wait.
            if (sleep > 0L && jitter) {
                // nextLong excludes its bound, hence the + 1. A 60 000 ms wait becomes 60 000 to
                // 75 000 ms; a 1 000 ms wait becomes 1 000 to 1 250 ms.
                sleep += Random.nextLong(sleep / 4 + 1)
            }
            log.info("Tunnel {} disconnected ({}); retrying in {} ms", current.relay, problem, sleep)
            _state.value = TunnelState.Retrying(problem, sleep)
            delay(sleep)
        }
    }

    /** One control connection: hello → welcome → service ping/open until
     *  it fails; it never returns normally. [onWelcome] fires once the
     *  tunnel is online. */
    private suspend fun session(onWelcome: () -> Unit): Nothing {
        // Captured once: data connections dial the same relay, pins and TLS settings as this
        // control connection, even if current changes later.
        val cfg = current
        val socket = runInterruptible { connect(cfg) }
        control = socket
        // stop() may have run while the socket was being connected.
        if (job?.isActive == false) {
            socket.close()
            throw kotlinx.coroutines.CancellationException()
        }
        val ctlOut = socket.getOutputStream()
        val ctlIn = BufferedInputStream(socket.getInputStream(), 4 * 1024)
        // This deadline applies until welcome; it is replaced by three heartbeat intervals.
        socket.soTimeout = 15_000 // welcome deadline; relaxed once online.

        // A blank stored token is sent as no token.
        val storedToken = tokens.load()?.trim()?.takeIf { it.isNotEmpty() }
        // The name sent in hello is cut to 64 characters.
        val name = cfg.name.take(64)
        val customName = cfg.requestedName?.takeIf { it.isNotBlank() }
        TunnelProtocol.write(
            ctlOut,
            TunnelMessage(
                type = "hello",
                version = 1,
                token = storedToken,
                localName = name,
                name = customName,
            ),
        )

        val welcome = runInterruptible { TunnelProtocol.read(ctlIn) }
        if (welcome.type == "error") {
            // A missing code becomes "internal", which matches no special case in runLoop and gets
            // the plain backoff.
            throw TunnelRelayException(welcome.code ?: "internal", welcome.message ?: "")
        }
        val connectionId = welcome.tunnelId
        val newToken = welcome.token
        // A publicPort of 0 means no public endpoint was assigned, so the reply is treated as
        // unusable.
        if (welcome.type != "welcome" ||
            connectionId.isNullOrEmpty() ||
            newToken.isNullOrEmpty() ||
            welcome.publicPort == 0
        ) {
            throw IOException("Unexpected reply '${welcome.type}' to hello")
        }
        // Saved only when it changed, so a reconnect with the same token does not write it again.
        if (newToken != storedToken) tokens.save(newToken)
        onWelcome()

        // No message for three heartbeat intervals means the connection is dead.
        val heartbeat = if (welcome.heartbeatInterval > 0) {
            // Example: an interval of 20 gives 20 000 ms and a read timeout of 60 000 ms. The cap
            // of 3600 s keeps 3 * heartbeat within Int; the default of 15 s gives 45 s.
            welcome.heartbeatInterval.coerceAtMost(3600)
        } else {
            15
        } * 1000
        socket.soTimeout = 3 * heartbeat

        val publicHost = welcome.publicHost?.takeIf { it.isNotEmpty() }
            ?: cfg.relay.substringBeforeLast(':')
        val publicName = welcome.publicName?.takeIf { it.isNotBlank() }
        // Out-of-range name ports fall back to 25565.
        val namePort = welcome.namePort.takeIf { it in 1..65535 } ?: 25565
        _state.value = TunnelState.Online(
            publicHost = publicHost,
            publicPort = welcome.publicPort,
            maxPlayers = welcome.maxIps,
            tunnelId = connectionId,
            publicName = publicName,
            nameStatus = welcome.nameStatus,
            namePort = namePort,
        )
        log.info(
            "Tunnel online: {}:{} -> {}:{}",
            publicHost, welcome.publicPort, cfg.localHost, cfg.localPort,
        )

        // Control writes come from this loop and from forward threads; one
        // lock keeps their frames whole.
        val writeLock = Any()

        fun send(message: TunnelMessage) {
            synchronized(writeLock) {
                TunnelProtocol.write(ctlOut, message)
            }
        }

        while (true) {
            val message = try {
                runInterruptible { TunnelProtocol.read(ctlIn) }
            } catch (e: SocketTimeoutException) {
                throw IOException("No heartbeat from the relay for ${3 * heartbeat / 1000} s", e)
            }
            when (message.type) {
                "ping" -> send(TunnelMessage(type = "pong", ts = message.ts))
                "open" -> {
                    // Without an id no reject can be addressed, so the open is dropped.
                    val openId = message.connId ?: continue // unattachable
                    // Admission before attach.
                    val watcher = observer
                    if (watcher != null && !admits(watcher, message.remoteAddr)) {
                        // A failed reject write is ignored here; the broken control socket
                        // surfaces on the next read.
                        runCatching {
                            send(TunnelMessage(type = "reject", connId = openId, message = "blocked by the server owner"))
                        }
                        continue
                    }
                    // Counted from the `open`; every path below releases it once.
                    if (forwards.incrementAndGet() > MAX_FORWARDS) {
                        forwards.decrementAndGet()
                        log.warn(
                            "Rejecting tunnel connection {}: {} connections already open",
                            openId,
                            MAX_FORWARDS,
                        )
                        runCatching {
                            send(TunnelMessage(type = "reject", connId = openId, message = "too many connections"))
                        }
                        continue
                    }
                    // One thread per open, so a slow local connect or attach never delays reading
                    // ping from the control socket.
                    thread(
                        name = "tunnel-open-$openId",
                        isDaemon = true,
                    ) {
                        // Either the closed callback or this catch releases the forward slot,
                        // never both: forward throws only before splice starts the pump threads.
                        try {
                            // welcome.token is known to be non-empty here; it is this session's
                            // token.
                            forward(cfg, connectionId, welcome.token, openId) { ms, fromPlayer, toPlayer ->
                                forwards.decrementAndGet()
                                // The observer learns duration and byte counts only.
                                if (watcher != null) {
                                    runCatching {
                                        watcher.closed(message.remoteAddr, ms, fromPlayer, toPlayer)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            forwards.decrementAndGet()
                            log.warn("Tunnel forward for {} ({}) failed: {}", openId, message.remoteAddr, e.toString())
                            runCatching {
                                send(
                                    TunnelMessage(
                                        type = "reject",
                                        connId = openId,
                                        message = e.message ?: "local server offline",
                                    ),
                                )
                            }
                        }
                    }
                }
                "error" -> throw TunnelRelayException(message.code ?: "internal", message.message ?: "")
                "bye" -> throw IOException("Relay is restarting: ${message.message ?: ""}")
                else -> Unit // unknown messages are ignored
            }
        }
    }

    /**
     * Opens one data connection: dial, `attach`, wait for
     * `attached`, then splice bytes until both sides close. A slow local
     * server only delays that one player, never the heartbeat. [closed]
     * reports the connection's duration and the bytes from and to the player.
     */
    private fun forward(
        cfg: TunnelConfig,
        connectionId: String?,
        tunnelToken: String?,
        openId: String,
        closed: (millis: Long, fromPlayer: Long, toPlayer: Long) -> Unit,
    ) {
        // Local server first, so an offline server fails before the relay is dialled.
        val local = Socket()
        try {
            local.tcpNoDelay = true
            // 5 s connect limit for the local server.
            local.connect(InetSocketAddress(TargetPolicy.resolve(cfg.localHost), cfg.localPort), 5_000)
        } catch (e: IOException) {
            local.close()
            throw IOException("local server offline (${cfg.localHost}:${cfg.localPort})", e)
        }

        val data = try {
            connect(cfg)
        } catch (e: IOException) {
            local.close()
            throw IOException("dial relay for data: ${e.message}", e)
        }

        try {
            // Deadline for the attached reply; cleared once the pipe starts.
            data.soTimeout = 10_000
            val dataIn = BufferedInputStream(data.getInputStream(), 16 * 1024)
            val dataOut = data.getOutputStream()
            TunnelProtocol.write(
                dataOut,
                TunnelMessage(
                    type = "attach",
                    version = 1,
                    connId = openId,
                    tunnelId = connectionId,
                    token = tunnelToken,
                ),
            )
            val reply = TunnelProtocol.read(dataIn)
            if (reply.type != "attached") {
                throw TunnelRelayException(reply.code ?: "attach_failed", reply.message ?: "unexpected reply '${reply.type}' to attach")
            }
            data.soTimeout = 0 // attached: no read deadline on the pipe.

            // Once splice returns, the pump threads own both sockets; they are closed here only if
            // splice throws.
            splice(local, data, dataIn, closed)
        } catch (t: Exception) {
            local.close()
            data.close()
            throw t
        }
    }

    /**
     * Full-duplex byte pipe. Two daemon threads move bytes in opposite
     * directions; when one direction ends, the output it fed is shut down.
     *
     * [closed] fires once, when the last direction finishes, with the
     * duration and the total byte counts. The sockets are tracked in
     * [dataSockets] so [stop] can close them and unblock both directions.
     */
    private fun splice(
        local: Socket,
        data: Socket,
        dataIn: InputStream,
        closed: (millis: Long, fromPlayer: Long, toPlayer: Long) -> Unit,
    ) {
        // Registered before the threads start, so stop() can close a forward that is just
        // beginning.
        dataSockets.add(local)
        dataSockets.add(data)
        val active = connectionCount.incrementAndGet()
        _activeConnections.value = active
        val started = System.currentTimeMillis()
        // Two directions. Whichever thread decrements to zero closes both sockets, unregisters
        // them and fires closed exactly once.
        val remaining = AtomicInteger(2)
        val toPlayer = AtomicLong()
        val fromPlayer = AtomicLong()
        thread(name = "tunnel-up", isDaemon = true) {
            // Bytes read from the local server go to the player.
            toPlayer.set(copy(local.getInputStream(), data.getOutputStream()))
            // This half-close lets the far side see end of stream while the opposite direction
            // keeps flowing.
            runCatching { data.shutdownOutput() }
            if (remaining.decrementAndGet() == 0) {
                runCatching { local.close() }
                runCatching { data.close() }
                dataSockets.remove(local)
                dataSockets.remove(data)
                _activeConnections.value = connectionCount.decrementAndGet()
                // The other thread stored its count before its own decrement, so both totals are
                // final here.
                closed(System.currentTimeMillis() - started, fromPlayer.get(), toPlayer.get())
            }
        }
        thread(name = "tunnel-down", isDaemon = true) {
            fromPlayer.set(copy(dataIn, local.getOutputStream()))
            runCatching { local.shutdownOutput() }
            if (remaining.decrementAndGet() == 0) {
                runCatching { local.close() }
                runCatching { data.close() }
                dataSockets.remove(local)
                dataSockets.remove(data)
                _activeConnections.value = connectionCount.decrementAndGet()
                closed(System.currentTimeMillis() - started, fromPlayer.get(), toPlayer.get())
            }
        }
    }

    private fun copy(from: InputStream, to: OutputStream): Long {
        val buf = ByteArray(16 * 1024)
        var total = 0L
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                // Flushing every chunk keeps small game packets from waiting in a buffer.
                to.flush()
                total += n
            }
        } catch (_: IOException) {
            // Either side closing ends the pump; the partial count is kept.
        }
        return total
    }

    /** Dials the relay for a control or data connection. */
    private fun connect(cfg: TunnelConfig): Socket {
        val (host, port) = parseAddress(cfg.relay)
        // An empty pin set is corrupt configuration: fail before sending anything.
        cfg.pins?.takeIf(List<String>::isEmpty)?.let {
            throw TunnelPinException(cfg.relay, got = null, expected = it)
        }
        // connectIp replaces the address dialled; the TLS name stays the
        // relay hostname either way.
        val target = cfg.connectIp?.trim()?.takeIf { it.isNotEmpty() } ?: host
        val raw = Socket()
        try {
            raw.tcpNoDelay = true
            raw.keepAlive = true
            raw.connect(InetSocketAddress(target, port), connectTimeoutMillis)
        } catch (e: IOException) {
            raw.close()
            throw e
        }
        // Pinned: the handshake is checked against the pin set.
        cfg.pins?.let { return RelayPins.handshake(raw, host, port, it, cfg.relay) }
        // TLS switched off: cleartext.
        if (!cfg.tls) return raw
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // autoClose true: closing the TLS socket also closes raw. host is the name sent and
        // verified, even when connectIp was dialled.
        val tls = factory.createSocket(raw, host, port, true) as SSLSocket
        // Default SSLSocketFactory does not set hostname verification.
        val params = tls.sslParameters
        // "HTTPS" makes the handshake check that the certificate matches host.
        params.endpointIdentificationAlgorithm = "HTTPS"
        tls.sslParameters = params
        // An explicit handshake makes certificate failures throw from connect, before any protocol
        // message.
        tls.startHandshake()
        return tls
    }

    companion object {
        /** Reconnects without waiting allowed in a row after the relay asks
         *  for a new token or node. */
        const val MAX_IMMEDIATE_RETRIES = 2

        /**
         * Simultaneous connections forwarded through this tunnel, from the
         * `open` until the forward ends or fails.
         */
        const val MAX_FORWARDS = 256

        /**
         * Parses a `host:port` relay address, including bracketed IPv6.
         * Fails fast with a clear message instead of throwing deep inside a
         * socket call.
         */
        fun parseAddress(address: String): Pair<String, Int> {
            val trimmed = address.trim()
            val host: String
            val portText: String
            if (trimmed.startsWith("[")) {
                // [ipv6]:port
                host = trimmed.substringAfter('[').substringBefore(']')
                // "[::1]:25565" gives ("::1", 25565); a bracketed host without ":port" leaves
                // portText empty and fails.
                portText = trimmed.substringAfter("]:", "")
            } else {
                // Splits at the last colon: "host" alone yields an empty host and fails; "a:b:c"
                // yields host "a:b" and port text "c", which fails.
                host = trimmed.substringBeforeLast(':', "")
                portText = trimmed.substringAfterLast(':', "")
            }
            val port = portText.toIntOrNull()
            require(host.isNotBlank() && port != null && port in 1..65535) {
                "Relay address must look like host:port (got '$address')"
            }
            return host to port
        }

        /**
         * Whether [watcher] lets [remoteAddr] in. If the observer fails, the
         * connection is admitted only when the observer can tell it has no rules.
         */
        internal fun admits(watcher: ConnectionObserver, remoteAddr: String?): Boolean =
            runCatching { watcher.admit(remoteAddr) }.getOrElse {
                // If the observer throws, the connection is admitted only when hasRules answers
                // false. If hasRules also throws, the default true rejects it.
                !runCatching { watcher.hasRules }.getOrDefault(true)
            }

        /** Did the connection fail because the relay could not be reached at all? */
        private fun isUnreachable(t: IOException): Boolean {
            if (t is java.net.UnknownHostException ||
                t is java.net.ConnectException ||
                t is java.net.NoRouteToHostException
            ) return true
            // A connect timeout is an unreachable relay; a read timeout is a
            // connection that did open and then went quiet.
            if (t is java.net.SocketTimeoutException) {
                val message = t.message.orEmpty()
                // The connect/read distinction rests only on the exception message containing
                // "connect".
                return message.contains("connect", ignoreCase = true)
            }
            return false
        }

        /** Short text for the UI: the message, or the exception's class name. */
        private fun describe(t: IOException): String {
            if (t is java.net.UnknownHostException) {
                return "unknown host ${t.message.orEmpty()}"
            }
            return t.message?.takeIf { it.isNotBlank() } ?: (t::class.simpleName ?: "")
        }
    }
}
