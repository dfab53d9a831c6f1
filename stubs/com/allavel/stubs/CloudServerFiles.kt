// Stand-in (not part of the launcher) for what runs on an Allavel Cloud server, as the Cloud website API on
// `allavel.cloud.baseUrl` exposes it to features/cloud's FilesApi and ServersApi: the server's file tree (list, read,
// write, upload, raw download, mkdir/rename, delete), its console log (power signals and commands write lines, as a
// Minecraft server would), the HTTPS log and command calls, the console socket credentials, the server's stats (its
// uptime since the last start, the log it holds, its files' size, the bytes of commands read and log written), its
// backups (a zip of its files, listed, downloaded from the https storage host, restored and deleted; automatic
// ones scheduled for paid servers only), its startup (its egg and its variables, read and set; MINECRAFT_VERSION names
// the Minecraft version it runs) and its command schedules (listed, added, run now as a console command, removed).
// The panel stand-in reads and changes the same tree, console and backups.
package com.allavel.stubs

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** One server's files: absolute paths ("/plugins/Foo.jar") to bytes, plus folders made empty. */
class ServerFiles {
    val files = ConcurrentHashMap<String, ByteArray>()
    val dirs: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun norm(path: String): String = "/" + path.trim('/')

    fun isDir(dir: String): Boolean = norm(dir).let { d -> d == "/" || d in dirs || files.keys.any { it.startsWith("$d/") } }

    /** The direct children of [dir]: name to (is directory, size). */
    fun list(dir: String): List<Triple<String, Boolean, Int>> {
        val prefix = norm(dir).trimEnd('/') + "/"
        val names = (files.keys + dirs).filter { it.startsWith(prefix) && it != prefix }.map { it.removePrefix(prefix) }
        return names.map { it.substringBefore('/') }.distinct().map { name ->
            val path = prefix + name
            val file = files[path]
            Triple(name, file == null, file?.size ?: 0)
        }
    }

    fun put(path: String, bytes: ByteArray) { files[norm(path)] = bytes }
    fun text(path: String): String? = files[norm(path)]?.toString(Charsets.UTF_8)

    /** Removes a file or a whole folder. */
    fun delete(path: String) {
        val p = norm(path)
        files.remove(p)
        files.keys.removeIf { it.startsWith("$p/") }
        dirs.removeIf { it == p || it.startsWith("$p/") }
    }

    /** Moves a file or a whole folder. */
    fun move(from: String, to: String) {
        val f = norm(from)
        val t = norm(to)
        files.remove(f)?.let { files[t] = it }
        files.keys.filter { it.startsWith("$f/") }.forEach { k -> files.remove(k)?.let { files[t + k.removePrefix(f)] = it } }
        if (dirs.remove(f)) dirs += t
    }

    /** Every file as one zip archive, as a backup holds it. */
    fun zip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.entries.sortedBy { it.key }.forEach { (path, bytes) ->
                zip.putNextEntry(ZipEntry(path.removePrefix("/")))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}

/** One server's console: its log lines and whoever watches them live (console sockets). */
class ServerConsole(val server: CloudStubState.Server, val files: ServerFiles) {
    val lines = CopyOnWriteArrayList<String>()
    val watchers = CopyOnWriteArrayList<(String) -> Unit>()
    /** When the server last started (0 while stopped), and the bytes of commands it read and of log it wrote. */
    @Volatile var startedAt = 0L
    val readBytes = java.util.concurrent.atomic.AtomicLong()
    val writtenBytes = java.util.concurrent.atomic.AtomicLong()

    fun uptimeMs(): Long = if (server.state == "running" && startedAt > 0) System.currentTimeMillis() - startedAt else 0
    fun memoryBytes(): Long = lines.sumOf { it.length.toLong() }
    fun diskBytes(): Long = files.files.values.sumOf { it.size.toLong() }

    /** One log line in Paper's format, `[HH:mm:ss INFO]: message`. */
    fun write(message: String) {
        val line = "[${java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))} INFO]: $message"
        lines += line
        writtenBytes.addAndGet(line.length + 1L)
        watchers.forEach { it(line) }
    }

    /** What a Minecraft server prints for a power signal; it stops at once when the EULA is not accepted. */
    fun power(signal: String?) {
        when (signal) {
            "start", "restart" -> {
                startedAt = System.currentTimeMillis()
                if (signal == "restart") write("Stopping server")
                write("Starting minecraft server version ${server.version}")
                if (files.text("eula.txt")?.contains("eula=true") != true) {
                    write("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.")
                } else {
                    write("Done (1.234s)! For help, type \"help\"")
                }
            }
            "stop", "kill" -> { startedAt = 0; write("Stopping server") }
        }
    }

    /** The answer of the server to a console command. */
    fun command(command: String) {
        readBytes.addAndGet(command.length + 1L)
        write("> $command")
        when (command.substringBefore(' ')) {
            "say" -> write("[Server] ${command.substringAfter(' ')}")
            "list" -> write("There are 0 of a max of 20 players online: ")
            else -> write("Unknown or incomplete command, see below for error")
        }
    }
}

class CloudServersState {
    val files = ConcurrentHashMap<String, ServerFiles>()
    val consoles = ConcurrentHashMap<String, ServerConsole>()
    /** Automatic backup schedule by server uuid (none: "disabled"). */
    val schedules = ConcurrentHashMap<String, String>()
    /** Console command schedules by server identifier. */
    val commands = ConcurrentHashMap<String, MutableList<Schedule>>()

    /** A console [command] run hourly, daily or weekly at the given time; [lastRunAt] is when it last ran. */
    class Schedule(val id: String, val name: String, val command: String, val frequency: String, val minute: Int, val hour: Int, val weekday: Int) {
        @Volatile var lastRunAt: String? = null
    }
}

private val serversByServer = Collections.synchronizedMap(WeakHashMap<StubServer, CloudServersState>())

val StubServer.cloudServers: CloudServersState get() = serversByServer.getOrPut(this) { CloudServersState() }

/** The file tree of [s] (by its identifier). */
fun StubServer.serverFiles(s: CloudStubState.Server): ServerFiles = cloudServers.files.getOrPut(s.identifier) { ServerFiles() }

/** Applies a power [signal] to [s], its state and its console; false for a signal the panel does not know. */
fun StubServer.powerSignal(s: CloudStubState.Server, signal: String?): Boolean {
    s.state = when (signal) {
        "start", "restart" -> "running"
        "stop", "kill" -> "offline"
        else -> return false
    }
    serverConsole(s).power(signal)
    return true
}

fun StubServer.serverConsole(s: CloudStubState.Server): ServerConsole =
    cloudServers.consoles.getOrPut(s.identifier) { ServerConsole(s, serverFiles(s)) }

/**
 * The caller's own server that [call] names (its first group) by id or uuid; the call is kept among those received,
 * and a change (any method but GET) in the server's activity.
 */
internal fun StubServer.cloudServer(call: StubServer.Call): CloudStubState.Server? {
    val cloud = cloudState
    cloud.received += "${call.method} ${call.exchange.requestURI.rawPath.removePrefix("/cloud/api")}"
    val u = allavelUser(call) ?: return null
    return cloud.servers.firstOrNull { it.owner == u.id && (it.id.toString() == call.groups[0] || it.uuid == call.groups[0]) }
        ?.also { if (call.method != "GET") recordActivity(it, u.id, call) }
}

/** The routes under `/v1/servers/{id}/files`, `/logs`, `/command` and `/websocket`. */
fun StubServer.installCloudServerFiles() {
    val cloud = cloudState
    val p = "/cloud/api/v1/servers/([^/]+)"

    fun server(call: StubServer.Call) = cloudServer(call)

    fun ok(call: StubServer.Call) = call.json("""{"ok":true}""")

    route("GET", "$p/files") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val tree = serverFiles(s)
        val dir = call.query["directory"].orEmpty()
        if (!tree.isDir(dir)) return@route call.apiError(404, "not_found", "No such directory")
        call.json(buildJsonObject {
            put("files", buildJsonArray {
                tree.list(dir).forEach { (name, isDir, size) ->
                    add(buildJsonObject { put("name", name); put("is_file", !isDir); put("size", size) })
                }
            })
        }.toString())
    }

    // mkdir and rename.
    route("POST", "$p/files") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val tree = serverFiles(s)
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val root = b.apiString("root").orEmpty()
        when (b.apiString("action")) {
            "mkdir" -> tree.dirs += tree.norm(root + "/" + b.apiString("name"))
            "rename" -> {
                val from = tree.norm(root + "/" + b.apiString("from"))
                if (tree.files[from] == null && !tree.isDir(from)) return@route call.apiError(404, "not_found")
                tree.move(from, root + "/" + b.apiString("to"))
            }
            else -> return@route call.apiError(422, "invalid_action")
        }
        ok(call)
    }

    route("POST", "$p/files/delete") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val tree = serverFiles(s)
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val root = b.apiString("root").orEmpty()
        b["files"]!!.jsonArray.forEach { tree.delete(root + "/" + (it as JsonPrimitive).content) }
        ok(call)
    }

    route("GET", "$p/files/contents") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val bytes = serverFiles(s).files[serverFiles(s).norm(call.query["file"].orEmpty())] ?: return@route call.apiError(404, "not_found")
        call.respond(200, bytes, "text/plain")
    }

    route("POST", "$p/files/contents") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        serverFiles(s).put(b.apiString("file").orEmpty(), b.apiString("content").orEmpty().toByteArray())
        ok(call)
    }

    route("PUT", "$p/files/upload") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val bytes = call.body
        serverFiles(s).put(call.query["file"].orEmpty(), bytes)
        call.json(buildJsonObject { put("ok", true); put("bytes", bytes.size) }.toString())
    }

    route("GET", "$p/files/raw") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val bytes = serverFiles(s).files[serverFiles(s).norm(call.query["file"].orEmpty())] ?: return@route call.apiError(404, "not_found")
        call.respond(200, bytes, "application/octet-stream")
    }

    route("GET", "$p/logs") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val size = call.query["size"]?.toIntOrNull() ?: 100
        call.json(buildJsonObject {
            put("lines", buildJsonArray { serverConsole(s).lines.takeLast(size).forEach { add(JsonPrimitive(it)) } })
        }.toString())
    }

    route("POST", "$p/command") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        if (s.state != "running") return@route call.apiError(409, "server_offline", "The server is not running")
        serverConsole(s).command(call.apiBody()?.apiString("command").orEmpty())
        call.respond(204)
    }

    route("GET", "$p/stats") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val c = serverConsole(s)
        call.json(buildJsonObject {
            put("state", s.state)
            putJsonObject("telemetry") {
                put("memory_used_bytes", c.memoryBytes()); put("memory_limit_mb", s.ramMb); put("cpu_limit_percent", s.cpuPercent)
                put("disk_used_bytes", c.diskBytes()); put("disk_limit_mb", s.storageMb)
                put("network_rx_bytes", c.readBytes.get()); put("network_tx_bytes", c.writtenBytes.get()); put("uptime_seconds", c.uptimeMs() / 1000)
            }
            put("timestamp", java.time.Instant.now().toString())
        }.toString())
    }

    // The same backups the panel lists (PanelTransfers.kt), at most 3 per server.
    val backups = panelTransfers.backups
    fun backupJson(b: PanelTransfersState.Backup) = buildJsonObject {
        put("id", b.uuid); put("name", b.name); put("bytes", b.bytes.size); put("status", "completed")
        put("created_at", b.createdAt); put("completed_at", b.createdAt)
    }
    fun backup(call: StubServer.Call, s: CloudStubState.Server) = backups[s.identifier].orEmpty().firstOrNull { it.uuid == call.groups[1] }

    route("GET", "$p/backups") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("backups", buildJsonArray { backups[s.identifier].orEmpty().forEach { add(backupJson(it)) } })
            put("backup_limit", 3)
        }.toString())
    }

    route("POST", "$p/backups") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val list = backups.getOrPut(s.identifier) { CopyOnWriteArrayList() }
        if (list.size >= 3) return@route call.apiError(409, "backup_limit", "The backup limit is reached")
        val name = call.apiBody()?.apiString("name") ?: "Backup ${list.size + 1}"
        list += PanelTransfersState.Backup(java.util.UUID.randomUUID().toString(), name, serverFiles(s).zip(), java.time.Instant.now().toString())
        call.json(backupJson(list.last()).toString(), 201)
    }

    route("GET", "$p/backups/([^/]+)") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = backup(call, s) ?: return@route call.apiError(404, "not_found")
        val storage = runCatching { StandInStorage.base }.getOrNull() ?: return@route call.apiError(503, "storage_unavailable")
        val token = apiRandomId(24)
        StandInStorage.downloads[token] = b.bytes
        call.json(buildJsonObject { put("download_url", "$storage/download/$token") }.toString())
    }

    // Restore: the backup's files come back (all others gone first when truncating).
    route("POST", "$p/backups/([^/]+)") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = backup(call, s) ?: return@route call.apiError(404, "not_found")
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (body.apiString("action") != "restore") return@route call.apiError(422, "invalid_action")
        val tree = serverFiles(s)
        if (body.apiFlag("truncate")) { tree.files.clear(); tree.dirs.clear() }
        java.util.zip.ZipInputStream(b.bytes.inputStream()).use { z ->
            generateSequence { z.nextEntry }.filter { !it.isDirectory }.forEach { tree.put(it.name, z.readAllBytes()) }
        }
        ok(call)
    }

    route("DELETE", "$p/backups/([^/]+)") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = backup(call, s) ?: return@route call.apiError(404, "not_found")
        backups[s.identifier]?.remove(b)
        ok(call)
    }

    val schedules = listOf("disabled", "daily", "weekly")
    route("GET", "/cloud/api/backups") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("backups", buildJsonArray {
                cloud.servers.filter { it.owner == u.id }.forEach { s ->
                    add(buildJsonObject { put("server_uuid", s.uuid); put("backup_schedule", cloudServers.schedules[s.uuid] ?: "disabled") })
                }
            })
            put("schedule_options", buildJsonArray { schedules.forEach { add(JsonPrimitive(it)) } })
        }.toString())
    }

    route("PATCH", "/cloud/api/backups") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val s = cloud.servers.firstOrNull { it.owner == u.id && it.uuid == b.apiString("server_uuid") } ?: return@route call.apiError(404, "not_found")
        val schedule = b.apiString("schedule")?.takeIf { it in schedules } ?: return@route call.apiError(422, "invalid_schedule")
        if (s.billing == "quota" && schedule != "disabled") return@route call.apiError(402, "paid_plan_required", "Automatic backups need a paid plan")
        cloudServers.schedules[s.uuid] = schedule
        ok(call)
    }

    route("GET", "$p/startup") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            putJsonObject("environment") { s.environment.forEach { (k, v) -> put(k, v) } }
            putJsonObject("egg") { put("id", s.eggId); cloud.eggs.firstOrNull { it.first == s.eggId }?.let { put("name", it.second) } }
        }.toString())
    }

    // Sets startup variables; the server runs with them from its next start.
    route("PATCH", "$p/startup") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val env = call.apiBody()?.get("environment") as? kotlinx.serialization.json.JsonObject ?: return@route call.apiError(422, "invalid_request")
        env.forEach { (k, v) -> s.environment[k] = (v as JsonPrimitive).content }
        ok(call)
    }

    val frequencies = listOf("hourly", "daily", "weekly")
    fun commands(s: CloudStubState.Server) = cloudServers.commands.getOrPut(s.identifier) { CopyOnWriteArrayList() }
    fun scheduleJson(c: CloudServersState.Schedule) = buildJsonObject {
        put("id", c.id); put("name", c.name); put("command", c.command); put("frequency", c.frequency)
        put("minute", c.minute); put("hour", c.hour); put("weekday", c.weekday); c.lastRunAt?.let { put("last_run_at", it) }
    }

    route("GET", "$p/schedules") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("schedules", buildJsonArray { commands(s).forEach { add(scheduleJson(it)) } }) }.toString())
    }

    // Adds a schedule, or with "action": "run" runs one now, as a command to the running server.
    route("POST", "$p/schedules") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (b.apiString("action") == "run") {
            val c = commands(s).firstOrNull { it.id == b.apiString("id") } ?: return@route call.apiError(404, "not_found")
            if (s.state != "running") return@route call.apiError(409, "server_offline", "The server is not running")
            serverConsole(s).command(c.command)
            c.lastRunAt = java.time.Instant.now().toString()
            return@route ok(call)
        }
        val command = b.apiString("command").orEmpty()
        val frequency = b.apiString("frequency")
        if (command.isBlank() || frequency !in frequencies) return@route call.apiError(422, "invalid_request")
        fun time(key: String) = (b[key] as? JsonPrimitive)?.intOrNull ?: 0
        val c = CloudServersState.Schedule("sch_" + apiRandomId(12), b.apiString("name") ?: command, command, frequency!!, time("minute"), time("hour"), time("weekday"))
        commands(s) += c
        call.json(scheduleJson(c).toString(), 201)
    }

    route("DELETE", "$p/schedules") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        if (!commands(s).removeIf { it.id == call.query["id"] }) return@route call.apiError(404, "not_found")
        ok(call)
    }

    // A console socket is only handed out for a running server; an offline one answers 400.
    route("GET", "$p/websocket") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        if (s.state != "running") return@route call.apiError(400, "server_offline", "The server is offline")
        val (token, url) = consoleSocket.issue(serverConsole(s))
        call.json(buildJsonObject { put("token", token); put("socket_url", url) }.toString())
    }
}

/** True when the JSON boolean [key] of a body is set. */
internal fun kotlinx.serialization.json.JsonObject.apiFlag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.let { runCatching { it.boolean }.getOrNull() } == true
