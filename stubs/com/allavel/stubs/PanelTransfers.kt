// Stand-in (not part of the launcher) for the game panel's transfer calls that features/cloud/panel's PanelApi and
// PanelServerControl make on `allavel.panel.baseUrl`, and for the storage host behind them: imports (an upload
// ticket, the zip upload to the ticket's https URL, and the finish call that unpacks it into the server's files;
// refused while the server runs, a world already there is kept unless it is to be replaced, replaced folders are
// kept aside), backups (made as a zip of the server's files, listed, and downloaded from an https URL), the console
// socket credentials and console commands. The storage host is served over TLS (the launcher takes only https
// upload and download URLs) with a certificate made here by the JDK's keytool; starting it points the JVM's
// trust store (`javax.net.ssl.trustStore`) at that certificate. The same server, on 127.0.0.1:443 where it can bind
// it, stands in for the fixed https hosts the launcher downloads from (listed in stubs/standin.hosts, which the
// launcher's JVM takes as `-Djdk.net.hosts.file`, and named in the certificate): each stand-in serves its host
// through [StandInStorage.serve].
package com.allavel.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The https storage host: one per JVM (the trust store is JVM-wide); uploads and downloads by one-time token. */
object StandInStorage {
    private const val PASS = "standin"
    /** Upload token -> the bytes received. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** Download token -> the bytes served. */
    val downloads = ConcurrentHashMap<String, ByteArray>()
    /** Fixed https host -> the stand-in that answers it (the last one installed). */
    private val hosts = ConcurrentHashMap<String, (StubServer.Call) -> Unit>()

    /** The stand-ins' hosts file: `jdk.net.hosts.file` where set, else stubs/standin.hosts beside the compiled stand-ins. */
    val hostsFile: Path get() = System.getProperty("jdk.net.hosts.file")?.let { Path.of(it) }
        ?: Path.of(StandInStorage::class.java.protectionDomain.codeSource.location.toURI()).resolve("../../stubs/standin.hosts").normalize()

    /** The names the hosts file points at 127.0.0.1 (each also a name of the certificate). */
    private val names: List<String> by lazy {
        runCatching { Files.readAllLines(hostsFile) }.getOrDefault(emptyList()).map { it.substringBefore('#').trim() }
            .filter { it.startsWith("127.0.0.1") }.flatMap { it.split(Regex("\\s+")).drop(1) }.distinct()
    }

    /** Answers https requests for [host] with [handler] (the server starts with the panel transfers' stand-in). */
    fun serve(host: String, handler: (StubServer.Call) -> Unit) {
        hosts[host] = handler
    }

    private val server: HttpsServer by lazy {
        // Made once per machine and reused by every test JVM (keytool takes a few seconds).
        val dir = Path.of(System.getProperty("java.io.tmpdir"), "allavel-standin-tls-${names.hashCode().toUInt()}")
        if (!Files.isRegularFile(dir.resolve("trust.p12"))) {
            val fresh = Files.createTempDirectory("standin-tls")
            makeKeys(fresh)
            runCatching { Files.move(fresh, dir, java.nio.file.StandardCopyOption.ATOMIC_MOVE) }
        }
        val keys = dir.resolve("key.p12")
        val trust = dir.resolve("trust.p12")
        System.setProperty("javax.net.ssl.trustStore", "$trust")
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val ks = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keys).use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val address = { port: Int -> InetSocketAddress(InetAddress.getLoopbackAddress(), port) }
        (runCatching { HttpsServer.create(address(443), 0) }.getOrNull() ?: HttpsServer.create(address(0), 0)).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val call = StubServer.Call(exchange, emptyList())
                val token = exchange.requestURI.rawPath.substringAfterLast('/')
                try {
                    when {
                        exchange.requestMethod == "POST" && exchange.requestURI.rawPath.startsWith("/upload/") && uploads.containsKey(token) -> {
                            val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
                            val part = filePart(call.body, boundary) ?: return@createContext call.json("""{"error":"no_file"}""", 400)
                            uploads[token] = part
                            call.json("""{"ok":true}""")
                        }
                        exchange.requestMethod == "GET" && exchange.requestURI.rawPath.startsWith("/download/") ->
                            downloads[token]?.let { call.respond(200, it, "application/zip") } ?: call.json("""{"error":"not_found"}""", 404)
                        hosts.containsKey(call.host) -> hosts.getValue(call.host)(call)
                        else -> call.json("""{"error":"not_found"}""", 404)
                    }
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    val base: String get() = "https://127.0.0.1:${server.address.port}"

    private fun makeKeys(dir: Path) {
        val keys = dir.resolve("key.p12")
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1", "-ext", (listOf("SAN=IP:127.0.0.1") + names.map { "DNS:$it" }).joinToString(","), "-keystore", "$keys", "-storetype", "PKCS12",
            "-storepass", PASS, "-keypass", PASS)
        keytool("-exportcert", "-alias", "standin", "-keystore", "$keys", "-storetype", "PKCS12", "-storepass", PASS,
            "-rfc", "-file", "${dir.resolve("cert.pem")}")
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", "${dir.resolve("cert.pem")}",
            "-keystore", "${dir.resolve("trust.p12")}", "-storetype", "PKCS12", "-storepass", PASS)
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(listOf(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()) + args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        if (boundary.isEmpty()) return null
        val start = indexOf(body, "\r\n\r\n".toByteArray(), 0).takeIf { it >= 0 }?.plus(4) ?: return null
        val end = indexOf(body, "\r\n--$boundary".toByteArray(), start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end)
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

class PanelTransfersState {
    class Ticket(val token: String, val identifier: String, val kind: String, val size: Long)
    class Backup(val uuid: String, val name: String, val bytes: ByteArray, val createdAt: String)

    val tickets = ConcurrentHashMap<String, Ticket>()
    val backups = ConcurrentHashMap<String, CopyOnWriteArrayList<Backup>>()
}

private val transfersByServer = Collections.synchronizedMap(WeakHashMap<StubServer, PanelTransfersState>())

val StubServer.panelTransfers: PanelTransfersState get() = transfersByServer.getOrPut(this) { PanelTransfersState() }

fun StubServer.installPanelTransfers() {
    val st = panelTransfers
    val cloud = cloudState
    val keys = panelState.keys
    // Started here, before the launcher makes its first https client; without it only the transfer calls fail.
    val storage = runCatching { StandInStorage.base }.getOrNull()
    val p = "/panel/api/client/servers/([^/]+)"

    fun server(call: StubServer.Call): CloudStubState.Server? {
        val user = call.header("Authorization")?.removePrefix("Bearer ")?.let { keys[it] } ?: return null
        return cloud.servers.firstOrNull { it.owner == user && (it.identifier == call.groups[0] || it.uuid == call.groups[0]) }
    }

    route("POST", "$p/launcher/import") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        if (storage == null) return@route call.apiError(503, "storage_unavailable")
        if (s.state == "running") return@route call.apiError(409, "server_running", "Stop the server first")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val kind = b.apiString("kind").takeIf { it == "instance" || it == "world" } ?: return@route call.apiError(422, "invalid_kind")
        val token = apiRandomId(24)
        st.tickets[token] = PanelTransfersState.Ticket(token, s.identifier, kind, (b["size_bytes"] as? JsonPrimitive)?.longOrNull ?: -1)
        StandInStorage.uploads[token] = ByteArray(0)
        call.json(buildJsonObject { putJsonObject("data") { put("url", "$storage/upload/$token"); put("file", "$token.zip") } }.toString())
    }

    route("POST", "$p/launcher/import/finish") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val ticket = st.tickets[b.apiString("file")?.removeSuffix(".zip")]?.takeIf { it.identifier == s.identifier }
            ?: return@route call.apiError(404, "not_found", "No such upload")
        val zip = StandInStorage.uploads[ticket.token]?.takeIf { it.isNotEmpty() } ?: return@route call.apiError(409, "not_uploaded")
        if (ticket.size != zip.size.toLong()) return@route call.apiError(422, "size_mismatch")
        if (s.state == "running") return@route call.apiError(409, "server_running", "Stop the server first")
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.filter { !it.isDirectory }.forEach { entries[it.name] = z.readAllBytes() }
        }
        val files = serverFiles(s)
        st.tickets.remove(ticket.token)
        StandInStorage.uploads.remove(ticket.token)
        if (ticket.kind == "world") {
            val world = b.apiString("world_name") ?: "world"
            if (files.isDir(world)) {
                if (!b.apiFlag("replace")) return@route call.apiError(409, "world_exists", "A world named $world is already there")
                files.delete(world)
            }
            entries.forEach { (name, bytes) -> files.put(name, bytes) }
            call.json(buildJsonObject { put("world_name", world); put("restart_required", false) }.toString())
        } else {
            // The top-level folders the import replaces are kept aside on the server.
            val aside = "/.import-backup-${Instant.now().epochSecond}"
            val replaced = entries.keys.map { it.substringBefore('/') }.distinct().filter { files.isDir(it) }
            replaced.forEach { files.move(it, "$aside/$it") }
            entries.forEach { (name, bytes) -> files.put(name, bytes) }
            call.json(buildJsonObject { if (replaced.isNotEmpty()) put("backup", aside); put("restart_required", false) }.toString())
        }
    }

    fun backupJson(bk: PanelTransfersState.Backup) = buildJsonObject {
        put("object", "backup")
        putJsonObject("attributes") {
            put("uuid", bk.uuid); put("name", bk.name); put("bytes", bk.bytes.size)
            put("created_at", bk.createdAt); put("completed_at", bk.createdAt); put("is_successful", true)
        }
    }

    route("GET", "$p/backups") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("data", buildJsonArray { st.backups[s.identifier].orEmpty().forEach { add(backupJson(it)) } })
            putJsonObject("meta") { put("backup_limit", 3) }
        }.toString())
    }

    route("POST", "$p/backups") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val list = st.backups.getOrPut(s.identifier) { CopyOnWriteArrayList() }
        if (list.size >= 3) return@route call.apiError(409, "backup_limit", "The backup limit is reached")
        val name = call.apiBody()?.apiString("name") ?: "Backup ${list.size + 1}"
        val backup = PanelTransfersState.Backup(java.util.UUID.randomUUID().toString(), name, serverFiles(s).zip(), Instant.now().toString())
        list += backup
        call.json(backupJson(backup).toString())
    }

    route("GET", "$p/auto-backups") { call ->
        server(call) ?: return@route call.apiError(404, "not_found")
        call.json("""{"data":[]}""")
    }

    route("GET", "$p/backups/([^/]+)/download") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val backup = st.backups[s.identifier].orEmpty().firstOrNull { it.uuid == call.groups[1] } ?: return@route call.apiError(404, "not_found")
        if (storage == null) return@route call.apiError(503, "storage_unavailable")
        val token = apiRandomId(24)
        StandInStorage.downloads[token] = backup.bytes
        call.json(buildJsonObject { putJsonObject("attributes") { put("url", "$storage/download/$token") } }.toString())
    }

    route("GET", "$p/websocket") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val (token, url) = consoleSocket.issue(serverConsole(s))
        call.json(buildJsonObject { putJsonObject("data") { put("token", token); put("socket", url) } }.toString())
    }

    route("POST", "$p/command") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        if (s.state != "running") return@route call.apiError(409, "server_offline", "The server is not running")
        serverConsole(s).command(call.apiBody()?.apiString("command").orEmpty())
        call.respond(204)
    }
}
