package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.core.platform.ProcessOutput
import com.allavel.launcher.features.servers.protocol.MinecraftText
import com.allavel.launcher.features.servers.protocol.ServerListPing
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement

/**
 * Finds the Minecraft servers listening on this host and confirms each one with a
 * protocol ping: a Java Server List Ping over TCP or a RakNet Unconnected Ping over UDP.
 *
 * Candidates come from [listeners] (by default the kernel's table of listening
 * sockets) plus the [extraUdp] ports on loopback. A status reply carrying
 * [RELAY_VERSION_NAME] is rejected, so a relay node is never reported as a server.
 */
class ServerScanner(
    private val listeners: () -> List<Listener> = { systemListeners() },
    private val timeoutMillis: Int = 1_500,
    private val parallel: Int = 32,
    private val minPort: Int = 1_024,
    // UDP ports always probed on loopback for a Bedrock server.
    private val extraUdp: List<Int> = listOf(19132, 19133),
) {
    /** Everything we know about the host, in one call. Safe to call from any dispatcher. */
    suspend fun scan(): List<DetectedServer> = withContext(Dispatchers.IO) {
        // Deduplicate by (protocol,port): the same port can be listed twice for
        // v4 and v6, and we must not ping it twice.
        val targets = LinkedHashMap<String, Triple<Boolean, String, Int>>() // key -> (udp, dialHost, port)

        fun addTarget(udp: Boolean, host: String, port: Int) {
            // The key leaves out the host, so the first host added for a protocol and port wins
            // and later ones are ignored.
            val key = "${if (udp) "u" else "t"}/$port"
            // At most 256 targets are kept. The extra UDP ports are added first, so the cap never
            // drops them.
            if (key !in targets && targets.size < 256) targets[key] = Triple(udp, host, port)
        }

        // 1. The extra UDP ports come first, always dialled on loopback.
        extraUdp.forEach { addTarget(udp = true, host = "127.0.0.1", port = it) }

        // 2. What is listening. `runCatching`, deliberately: a failing source must not
        //    abort the scan, it only leaves the extra ports to probe.
        val running = runCatching { listeners() }.getOrElse { emptyList() }.sortedBy { it.port }

        // 3. IPv4 listeners before their IPv6 mirrors, so a port shared by both is
        //    dialled on its IPv4 address.
        for (family in listOf(false, true)) {
            for (entry in running) {
                // Ports below minPort are skipped; the extra UDP ports were added without this
                // check.
                if (entry.port < minPort) continue
                // The outer loop passes false first, so IPv4 listeners are added before IPv6 ones.
                if ((entry.address is Inet6Address) != family) continue
                dialHost(entry.address)?.let { addTarget(entry.udp, it, entry.port) }
            }
        }

        // Every target gets a coroutine up front; the semaphore limits how many ping at once to
        // parallel.
        val gate = Semaphore(parallel)
        val found = coroutineScope {
            targets.values.map { (udp, host, port) ->
                async {
                    gate.withPermit {
                        // Any failure becomes null, so one dead port cannot cancel the other pings
                        // in this scope.
                        runCatching {
                            if (udp) pingBedrock(host, port, timeoutMillis) else pingJava(host, port, timeoutMillis)
                        }.getOrNull()
                    }
                }
            }.awaitAll()
        }

        // Java servers sort before Bedrock ones (false before true), then by port.
        found.filterNotNull().sortedWith(compareBy({ it.kind != ShareKind.JAVA }, { it.port }))
    }

    /**
     * Confirms one host/port and says what it is.
     *
     * @throws NoServerException if nothing there answers as a Minecraft server.
     */
    suspend fun probe(host: String, port: Int, kind: ShareKind? = null): DetectedServer =
        withContext(Dispatchers.IO) {
            // An out-of-range port fails with IllegalArgumentException, not NoServerException.
            require(port in 1..65535) { "port $port is out of range" }
            // A pure UDP service has no Minecraft handshake to answer - neither ping can
            // reach it.
            if (kind == ShareKind.UDP) {
                // Thrown before any resolution or network traffic.
                throw NoServerException(host, port, "a plain UDP service has no ping")
            }
            val resolved = TargetPolicy.resolve(host)
            val dialHost = resolved.hostAddress
            val errors = mutableListOf<String>()
            // The result names the normalized host as given, not the address it resolved to.
            if (kind != ShareKind.BEDROCK) {
                // The return leaves probe() from inside the inline lambda on success. A failure is
                // recorded and falls through to the Bedrock try.
                runCatching {
                    return@withContext pingJava(dialHost!!, port, timeoutMillis)
                        .copy(host = TargetPolicy.normalize(host))
                }.onFailure { errors += "java: ${it.message}" }
            }
            // With kind null both pings are tried, Java first.
            if (kind != ShareKind.JAVA) {
                runCatching {
                    return@withContext pingBedrock(dialHost!!, port, timeoutMillis)
                        .copy(host = TargetPolicy.normalize(host))
                }.onFailure { errors += "bedrock: ${it.message}" }
            }
            // Carries every attempt's reason, for example "java: ...; bedrock: ...".
            throw NoServerException(host, port, errors.joinToString("; "))
        }

    companion object {
        /** The version name an Allavel Relay reports in its status reply. */
        const val RELAY_VERSION_NAME = "Allavel Relay"

        /** RakNet's well-known offline-message ID sequence. */
        val RAKNET_MAGIC: ByteArray = byteArrayOf(
            0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00,
            0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(),
            0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(),
            0x12, 0x34, 0x56, 0x78,
        )

        /**
         * The address to DIAL for a listener.
         *
         * A service that binds every interface is dialled on loopback. Anything else is
         * kept only if [TargetPolicy] allows it.
         */
        fun dialHost(address: InetAddress): String? = when {
            // A wildcard bind is dialled on loopback of the same family.
            address.isAnyLocalAddress -> if (address is Inet6Address) "::1" else "127.0.0.1"
            // Any scope suffix after '%' is dropped from the dialled address.
            TargetPolicy.allowedAddress(address) -> address.hostAddress.substringBefore('%')
            else -> null
        }

        /**
         * A Minecraft: Java Edition Server List Ping.
         *
         * A reply without a version, or one from an Allavel Relay, is not a server.
         */
        fun pingJava(host: String, port: Int, timeoutMillis: Int): DetectedServer {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMillis)
                // The connect timeout covers only the connect; this bounds each later read.
                socket.soTimeout = timeoutMillis
                socket.tcpNoDelay = true
                val reply = ServerListPing.exchange(
                    socket.getInputStream().buffered(),
                    socket.getOutputStream(),
                    host,
                    port,
                )
                // Rejected only when both the version name and the protocol are absent.
                if (reply.versionName.isEmpty() && reply.protocol == null) {
                    throw IOException("status without a version")
                }
                // Exact match only.
                if (reply.versionName == RELAY_VERSION_NAME) {
                    throw IOException("an Allavel Relay node, not a Minecraft server")
                }
                return DetectedServer(
                    kind = ShareKind.JAVA,
                    host = host,
                    port = port,
                    motd = reply.motdPlain.trim(),
                    version = reply.versionName,
                    players = reply.playersOnline ?: 0,
                    maxPlayers = reply.playersMax ?: 0,
                    latencyMillis = reply.latencyMs,
                )
            }
        }

        /**
         * An Unconnected Ping to a Bedrock server, i.e. the `0x01` query a client sends
         * before it connects. A RakNet server answers with an Unconnected Pong whose name
         * string describes the server.
         */
        fun pingBedrock(host: String, port: Int, timeoutMillis: Int): DetectedServer {
            // Taken before the socket opens, so the reported latency includes every resend.
            val started = System.nanoTime()
            DatagramSocket().use { socket ->
                val target = InetSocketAddress(host, port)
                // A connected socket only receives datagrams from the target and reports ICMP
                // unreachable as PortUnreachableException.
                socket.connect(target)
                // 1 + 8 + 16 + 8 = 33 bytes: the ID, a timestamp, the magic and a fixed client ID.
                val ping = ByteBuffer.allocate(1 + 8 + RAKNET_MAGIC.size + 8)
                    .put(0x01.toByte())
                    .putLong(System.currentTimeMillis())
                    .put(RAKNET_MAGIC)
                    .putLong(0x0123456789ABCDEFL)
                    .array()
                // A datagram can be lost, so up to three pings are sent until the deadline.
                // An ICMP "unreachable" surfaces on the connected socket as
                // PortUnreachableException.
                val deadline = System.currentTimeMillis() + timeoutMillis
                val buffer = ByteArray(2_048)
                // With the default 1500 ms timeout, three 500 ms waits use up the deadline. Once
                // time runs out, the remaining rounds do nothing.
                repeat(3) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) return@repeat
                    socket.send(DatagramPacket(ping, ping.size, target))
                    // Each wait is at most 500 ms and never 0, because a soTimeout of 0 would
                    // block forever. For example, 1200 ms left gives 500 and 300 ms left gives
                    // 300.
                    socket.soTimeout = remaining.coerceAtMost(500).toInt().coerceAtLeast(1)
                    try {
                        val reply = DatagramPacket(buffer, buffer.size)
                        socket.receive(reply)
                        // The buffer is reused, so only the received length is parsed. A reply
                        // that is not a pong goes straight on to the next send.
                        parsePong(buffer.copyOf(reply.length))?.let {
                            return it.copy(
                                host = host,
                                port = port,
                                latencyMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
                            )
                        }
                    } catch (_: SocketTimeoutException) {
                        // lost packet - send again
                    } catch (e: PortUnreachableException) {
                        throw IOException("nothing listens on UDP $port", e)
                    }
                }
                throw IOException("no RakNet pong")
            }
        }

        /**
         * Parses an Unconnected Pong into a [DetectedServer] described as BEDROCK, with
         * an empty host and port 0 for the caller to fill in. Returns null for anything
         * that is not a RakNet pong from a Minecraft server.
         *
         * The name string is `MCPE;motd-line-1;protocol;version;online;max;server-id;…`,
         * after a `0x1c` ID, an 8-byte time, an 8-byte server ID, the magic, and a
         * 2-byte big-endian length. It is mapped by index because the fields are
         * positional; only the MOTD has its formatting codes removed - see [stripCodes].
         */
        fun parsePong(b: ByteArray): DetectedServer? {
            // 1 ID byte + 8 time + 8 server ID + 16 magic = 33; the length sits at offsets 33-34
            // and the name starts at 35.
            val prefix = 1 + 8 + 8 + RAKNET_MAGIC.size
            if (b.size < prefix + 2 || b[0] != 0x1C.toByte()) return null
            // The magic follows the ID byte and two 8-byte fields, so it starts at offset 17.
            if (!b.copyOfRange(17, 17 + RAKNET_MAGIC.size).contentEquals(RAKNET_MAGIC)) return null
            // Unsigned big-endian 16-bit read; for example, bytes 0x00 0x2A give 42.
            val length = ((b[prefix].toInt() and 0xFF) shl 8) or (b[prefix + 1].toInt() and 0xFF)
            // A declared length past the datagram end means a truncated or foreign packet.
            if (prefix + 2 + length > b.size) return null
            val name = String(b, prefix + 2, length, Charsets.UTF_8)
            val parts = name.split(';')
            // Indexes 1 to 5 are read below, so fewer than six fields cannot be mapped.
            if (parts.size < 6 || (parts[0] != "MCPE" && parts[0] != "MCEE")) return null
            return DetectedServer(
                kind = ShareKind.BEDROCK,
                host = "",
                port = 0,
                motd = stripCodes(parts[1]).trim(),
                version = parts[3],
                players = parts[4].toIntOrNull() ?: 0,
                maxPlayers = parts[5].toIntOrNull() ?: 0,
            )
        }

        /** Renders an SLP chat component to plain text. */
        fun chatText(e: JsonElement?): String =
            e?.let { MinecraftText.parse(it).joinToString("") { s -> s.text }.trim() }.orEmpty()

        /** Strips Minecraft formatting codes from a plain string. */
        fun stripCodes(s: String): String = MinecraftText.plain(s)

        /**
         * The listening sockets on this host.
         *
         * Windows reads `netstat -ano`, Linux reads the `/proc/net` tables, and every
         * other system reads `netstat -an` for TCP and UDP.
         */
        fun systemListeners(): List<Listener> {
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("win") -> parseWindowsNetstat(run("netstat", "-ano"))
                os.contains("linux") ->
                    listOf("tcp" to false, "tcp6" to false, "udp" to true, "udp6" to true)
                        .flatMap { (name, udp) ->
                            val file = Path.of("/proc/net/$name")
                            // An unreadable table adds nothing instead of failing the whole read.
                            if (Files.isReadable(file)) parseProcNet(Files.readString(file), udp) else emptyList()
                        }
                // macOS and the BSDs share netstat's output shape closely enough to parse
                // together; we only ever ask TCP-listen and UDP.
                else -> parseBsdNetstat(run("netstat", "-an", "-p", "tcp"), udp = false) +
                    parseBsdNetstat(run("netstat", "-an", "-p", "udp"), udp = true)
            }
        }

        private fun run(vararg cmd: String): String {
            // stderr is merged into the output; lines the parsers do not recognise are dropped.
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            return ProcessOutput.collect(p, 10, TimeUnit.SECONDS).output
        }

        /** "0.0.0.0:25565" / "[::]:19132" -> listener host + port. */
        private fun parseHostPort(s: String): Pair<InetAddress, Int>? {
            // The last colon is used because IPv6 hosts contain colons: "[::]:19132" gives host
            // "::" and port 19132.
            val colon = s.lastIndexOf(':')
            // A leading colon or no colon leaves no host part.
            if (colon <= 0) return null
            val port = s.substring(colon + 1).toIntOrNull() ?: return null
            val rawHost = s.substring(0, colon).removePrefix("[").removeSuffix("]")
                .substringBefore('%')
            // `*` has no address to resolve.
            if (rawHost == "*") return null
            // A name that cannot be resolved drops the row instead of failing the parse.
            val addr = runCatching { InetAddress.getByName(rawHost) }.getOrNull() ?: return null
            return addr to port
        }

        fun parseWindowsNetstat(text: String): List<Listener> = text.lineSequence()
            .mapNotNull { raw ->
                val f = raw.trim().split(Regex("\\s+"))
                // UDP rows have no state column, so every UDP row counts.
                when {
                    // TCP    192.168.1.5:25565    0.0.0.0:0    LISTENING    1234
                    f.size >= 5 && f[0] == "TCP" && f[3] == "LISTENING" ->
                        parseHostPort(f[1])?.let { (a, p) -> Listener(false, a, p) }
                    // UDP    0.0.0.0:19132    *:*    1234
                    f.size >= 3 && f[0] == "UDP" ->
                        parseHostPort(f[1])?.let { (a, p) -> Listener(true, a, p) }
                    else -> null
                }
            }
            .filter { it.port > 0 }
            .toList()

        /**
         * `/proc/net/tcp` rows:
         * `sl local_address rem_address st ...` - address is `HEXIP:HEXPORT`, the IP
         * printed as 32-bit little-endian words, `st` 0A is LISTEN for TCP.
         */
        fun parseProcNet(text: String, udp: Boolean): List<Listener> = text.lineSequence()
            .drop(1) // header
            .mapNotNull { line ->
                val f = line.trim().split(Regex("\\s+"))
                if (f.size < 4) return@mapNotNull null
                // UDP has no listen state, so every bound UDP socket is taken.
                if (!udp && f[3] != "0A") return@mapNotNull null // 0A = TCP_LISTEN
                // Example row field "0100007F:63DD" gives address bytes 0100007F and port 0x63DD =
                // 25565.
                val (hex, portHex) = f[1].split(':').takeIf { it.size == 2 } ?: return@mapNotNull null
                val port = portHex.toIntOrNull(16)?.takeIf { it > 0 } ?: return@mapNotNull null
                // A non-hex pair throws NumberFormatException out of the whole parse; scan()
                // catches that as a failed listener source.
                val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val addr = when (bytes.size) {
                    // Example: 01 00 00 7F reversed is 7F 00 00 01, which is 127.0.0.1.
                    4 -> bytes.reversedArray() // little-endian word -> network order
                    // Each 4-byte group is reversed in place and the group order is kept, so byte
                    // i comes from the same word at the mirrored offset.
                    16 -> // four LE words, each reversed, totalling the v6 address
                        ByteArray(16) { i -> bytes[(i / 4) * 4 + (3 - i % 4)] }
                    else -> return@mapNotNull null
                }
                // This is the same as passing addr.
                Listener(udp, InetAddress.getByAddress(bytes.let { addr }), port)
            }
            .toList()

        /** netstat -an rows: `tcp4  0  0  *.25565  *.*  LISTEN`. Port is after the last `.`. */
        fun parseBsdNetstat(text: String, udp: Boolean): List<Listener> = text.lineSequence()
            .mapNotNull { raw ->
                val f = raw.trim().split(Regex("\\s+"))
                val proto = if (udp) "udp" else "tcp"
                // Prefix match, so tcp4, tcp6 and tcp46 rows all count.
                if (f.size < 5 || !f[0].startsWith(proto)) return@mapNotNull null
                // For TCP the state is in the sixth column.
                if (!udp && f.getOrNull(5) != "LISTEN") return@mapNotNull null
                // BSD prints the port after a dot, so the last dot is used: "127.0.0.1.25565"
                // gives port 25565.
                val dot = f[3].lastIndexOf('.')
                if (dot <= 0) return@mapNotNull null
                val port = f[3].substring(dot + 1).toIntOrNull()?.takeIf { it > 0 }
                    ?: return@mapNotNull null
                val host = f[3].substring(0, dot).substringBefore('%')
                val addr = when (host) {
                    "*" -> InetAddress.getByName(if (f[0].endsWith("4")) "0.0.0.0" else "::")
                    else -> runCatching { InetAddress.getByName(host) }.getOrNull()
                } ?: return@mapNotNull null
                Listener(udp, addr, port)
            }
            .toList()
    }
}
