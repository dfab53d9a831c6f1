// Stand-in (not part of the launcher) for the calls of a server's page that features/cloud's AddonsApi, ServersApi,
// WorldsApi, DatabasesApi, NetworkApi and MembersApi make on `allavel.cloud.baseUrl`, over the server the Cloud
// stand-in holds and its file tree (CloudServerFiles.kt): addons (searched among the Modrinth stand-in's projects of
// the server's kind, plugins for Paper and mods for Fabric, that have a release for its loader and Minecraft
// version; installed as the newest such release's jar in plugins/ or mods/ and listed from there, a `.disabled`
// suffix marking one off), the modpack search and install (the newest release for its Minecraft version of the pack
// its startup variable MODPACK_PROJECT_ID names, unpacked into its files: the server's files of the pack's index,
// found by hash among the Modrinth stand-in's releases, and its overrides); players (Minecraft's ops.json,
// whitelist.json and banned-players.json in its files, changed by name for players the Mojang stand-in knows; no one
// is ever online) and chat (the console's chat lines; a message is a `say` command); worlds (folders holding a
// level.dat; the active one, seed and level type read from server.properties; the seed and the active world set
// there, a world not active deleted, the Nether or the End reset by deleting its folder while stopped); no databases
// (the stand-in runs no database host); the network (one port per server with an alias, a Minecraft subdomain under
// the stand-in's base domain, unique among servers; no website address, a game server being no web server; custom
// domains for paid servers only, none made); members (invited by e-mail, pending until they accept, removed); the
// activity log (every change made through the server's calls, newest first); SFTP details (its owner's name and the
// server's identifier; a reset gives a new password); the migration targets (none: one node); the name and
// description; the software it runs (its egg, switched with or without wiping its files); and its deletion, with its
// files and backups.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CloudManageState {
    class Activity(val id: String, val event: String, val userId: String, val ip: String, val at: String)
    class Member(val uuid: String, val email: String, val role: String)
    class Port(val id: String, val port: Int) { @Volatile var alias = "" }

    /** By server identifier: its activity (oldest first), members, port and Minecraft subdomain. */
    val activity = ConcurrentHashMap<String, MutableList<Activity>>()
    val members = ConcurrentHashMap<String, MutableList<Member>>()
    val ports = ConcurrentHashMap<String, Port>()
    val subdomains = ConcurrentHashMap<String, String>()
    val nextPort = AtomicInteger(25565)
}

private val manageByServer = Collections.synchronizedMap(WeakHashMap<StubServer, CloudManageState>())

val StubServer.cloudManage: CloudManageState get() = manageByServer.getOrPut(this) { CloudManageState() }

/** Keeps a change [call] made to [s] in its activity, as `server:<path after the server>[.<action or signal>]`. */
internal fun StubServer.recordActivity(s: CloudStubState.Server, userId: String, call: StubServer.Call) {
    val rest = call.exchange.requestURI.rawPath.substringAfter("/servers/${call.groups[0]}").trim('/').replace('/', '.')
    val action = call.apiBody()?.let { it.apiString("action") ?: it.apiString("signal") }
    val event = "server:" + listOfNotNull(rest.ifEmpty { call.method.lowercase() }, action).joinToString(".")
    cloudManage.activity.getOrPut(s.identifier) { CopyOnWriteArrayList() } += CloudManageState.Activity(
        "act_" + apiRandomId(12), event, userId, call.exchange.remoteAddress.address.hostAddress, java.time.Instant.now().toString())
}

/** The Modrinth project type, loader and folder of the addons a server of each egg takes. */
private val addonKinds = mapOf(1 to Triple("plugin", "paper", "plugins"), 2 to Triple("mod", "fabric", "mods"))

/** Minecraft's own player lists in a server's folder, by the key the launcher reads them under. */
private val playerLists = mapOf("ops" to "ops.json", "whitelist" to "whitelist.json", "banned" to "banned-players.json")

private const val MC_BASE_DOMAIN = "mc.standin.example"
private const val WEB_BASE_DOMAIN = "web.standin.example"

private fun ServerFiles.properties(): Map<String, String> = text("server.properties").orEmpty().lines()
    .filter { '=' in it && !it.startsWith("#") }.associate { it.substringBefore('=') to it.substringAfter('=') }

private fun ServerFiles.setProperty(key: String, value: String) {
    val lines = text("server.properties").orEmpty().lines().filter { it.isNotEmpty() && it.substringBefore('=') != key }
    put("server.properties", (lines + "$key=$value").joinToString("\n", postfix = "\n").toByteArray())
}

private fun ServerFiles.players(file: String): List<JsonObject> =
    text(file)?.let { runCatching { Json.parseToJsonElement(it).jsonArray.map { e -> e as JsonObject } }.getOrNull() }.orEmpty()

fun StubServer.installCloudServerManage() {
    val manage = cloudManage
    val modrinth = ModrinthApi.of(this)
    val p = "/cloud/api/v1/servers/([^/]+)"

    fun ok(call: StubServer.Call) = call.json("""{"ok":true}""")

    /** The Modrinth projects of [type] matching [query] with a release for [loader] (and [version] when given). */
    fun find(query: String?, type: String, loader: String?, version: String?) = with(modrinth) {
        projects.filter { pr ->
            pr.type == type && pr.mentions(words(query)) && pr.matching(listOfNotNull(loader), listOfNotNull(version)).isNotEmpty()
        }
    }
    fun hits(list: List<ModrinthApi.Project>, offset: Int, limit: Int) = jsonObjects(list.drop(offset).take(limit)) {
        put("project_id", it.id); put("slug", it.slug); put("title", it.title); put("description", it.description)
    }

    route("GET", "$p/addons/search") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val (type, loader, _) = addonKinds[s.eggId] ?: return@route call.apiError(422, "addons_unsupported", "This server takes no addons")
        val found = find(call.query["query"], type, loader, s.version)
        call.json(buildJsonObject {
            put("hits", hits(found, call.query["offset"]?.toIntOrNull() ?: 0, call.query["limit"]?.toIntOrNull() ?: 24))
            put("total_hits", found.size)
            putJsonObject("context") { put("type", type); put("loader", loader); put("version", s.version) }
        }.toString())
    }

    route("GET", "$p/addons/installed") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val (type, _, dir) = addonKinds[s.eggId] ?: return@route call.apiError(422, "addons_unsupported", "This server takes no addons")
        call.json(buildJsonObject {
            put("target_directory", "/$dir")
            put("addon_type", type)
            val jars = serverFiles(s).list(dir).filter { (name, isDir) -> !isDir && name.removeSuffix(".disabled").endsWith(".jar") }
            put("installed", jsonObjects(jars.sortedBy { it.first }) { (name, _, size) ->
                put("name", name); put("clean_name", name.removeSuffix(".disabled").removeSuffix(".jar"))
                put("enabled", !name.endsWith(".disabled")); put("size", size); put("path", "/$dir/$name")
            })
        }.toString())
    }

    route("POST", "$p/addons/install") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val (type, loader, dir) = addonKinds[s.eggId] ?: return@route call.apiError(422, "addons_unsupported", "This server takes no addons")
        val project = modrinth.project(call.apiBody()?.apiString("project_id").orEmpty())?.takeIf { it.type == type }
            ?: return@route call.apiError(404, "not_found", "No such $type")
        val release = with(modrinth) { project.matching(listOf(loader), listOf(s.version)).firstOrNull() }
            ?: return@route call.apiError(422, "no_compatible_version", "${project.title} has no release for $loader ${s.version}")
        serverFiles(s).put("$dir/${release.fileName}", release.bytes)
        call.json(buildJsonObject { putJsonObject("file") { put("name", release.fileName) } }.toString())
    }

    // Public: the launcher asks it without signing in.
    route("GET", "/cloud/api/v6/modrinth/modpacks") { call ->
        call.json(buildJsonObject {
            put("hits", hits(find(call.query["query"], "modpack", call.query["loader"], null), call.query["offset"]?.toIntOrNull() ?: 0, 20))
        }.toString())
    }

    // Installs the newest release for the server's Minecraft version of the modpack MODPACK_PROJECT_ID names: the
    // files of its index a server takes (found by hash among the Modrinth stand-in's releases), then its overrides.
    route("POST", "$p/modpack/install") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val project = modrinth.project(s.environment["MODPACK_PROJECT_ID"].orEmpty())?.takeIf { it.type == "modpack" }
            ?: return@route call.apiError(404, "not_found", "No such modpack")
        val release = with(modrinth) { project.matching(emptyList(), listOf(s.version)).firstOrNull() }
            ?: return@route call.apiError(422, "no_compatible_version", "${project.title} has no release for ${s.version}")
        val entries = ZipInputStream(release.bytes.inputStream()).use { z ->
            generateSequence { z.nextEntry }.filter { !it.isDirectory }.associate { it.name to z.readAllBytes() }
        }
        val index = entries["modrinth.index.json"]?.let { Json.parseToJsonElement(it.decodeToString()).jsonObject }
            ?: return@route call.apiError(422, "invalid_pack", "${release.fileName} holds no modrinth.index.json")
        val tree = serverFiles(s)
        for (f in index["files"]!!.jsonArray.map { it.jsonObject }) {
            if ((f["env"] as? JsonObject)?.apiString("server") == "unsupported") continue
            val file = modrinth.byHash(f["hashes"]!!.jsonObject.apiString("sha1").orEmpty())
                ?: return@route call.apiError(502, "download_failed", "No download for ${f.apiString("path")}")
            tree.put(f.apiString("path")!!, file.bytes)
        }
        entries.keys.filter { it.startsWith("overrides/") || it.startsWith("server-overrides/") }.sorted()
            .forEach { tree.put(it.substringAfter('/'), entries.getValue(it)) }
        call.json(buildJsonObject { put("message", "Installed ${project.title} ${release.number}") }.toString())
    }

    route("GET", "$p/players") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val tree = serverFiles(s)
        call.json(buildJsonObject { playerLists.forEach { (key, file) -> put(key, JsonArray(tree.players(file))) } }.toString())
    }

    route("POST", "$p/players") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val name = b.apiString("player").orEmpty()
        val player = MojangPlayers.of(this).byName(name) ?: return@route call.apiError(404, "unknown_player", "No player named $name")
        val (file, add) = when (b.apiString("action")) {
            "op" -> "ops.json" to true
            "deop" -> "ops.json" to false
            "whitelist_add" -> "whitelist.json" to true
            "whitelist_remove" -> "whitelist.json" to false
            "ban" -> "banned-players.json" to true
            "unban" -> "banned-players.json" to false
            "kick" -> return@route call.apiError(409, "player_offline", "${player.name} is not online")
            else -> return@route call.apiError(422, "invalid_action")
        }
        val tree = serverFiles(s)
        val others = tree.players(file).filter { !it.apiString("name").equals(player.name, ignoreCase = true) }
        val entry = buildJsonObject {
            put("uuid", player.uuid.replace(Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5")); put("name", player.name)
            b.apiString("reason")?.let { put("reason", it) }
        }
        tree.put(file, JsonArray(if (add) others + entry else others).toString().toByteArray())
        ok(call)
    }

    val chatLine = Regex("""\[(\d\d:\d\d:\d\d) INFO]: (\[Server] .*|<\w+> .*)""")
    route("GET", "$p/chat") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("messages", jsonObjects(serverConsole(s).lines.mapNotNull { chatLine.matchEntire(it) }) {
                put("time", it.groupValues[1]); put("message", it.groupValues[2])
            })
        }.toString())
    }

    route("POST", "$p/chat") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        if (s.state != "running") return@route call.apiError(409, "server_offline", "The server is not running")
        serverConsole(s).command("say " + call.apiBody()?.apiString("message").orEmpty())
        ok(call)
    }

    route("GET", "$p/worlds") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val tree = serverFiles(s)
        val props = tree.properties()
        call.json(buildJsonObject {
            put("active_world", props["level-name"] ?: "world")
            props["level-seed"]?.takeIf { it.isNotEmpty() }?.let { put("seed", it) }
            props["level-type"]?.let { put("level_type", it) }
            put("worlds", jsonObjects(tree.list("/").filter { (name, isDir) -> isDir && tree.files.containsKey("/$name/level.dat") }) { (name) ->
                put("name", name); put("size_bytes", tree.files.filterKeys { it.startsWith("/$name/") }.values.sumOf { it.size })
            })
        }.toString())
    }

    // Sets the seed of the worlds made from now on, or resets the Nether or the End of the active world (a stopped
    // server's: Paper keeps them in folders of their own beside it, others inside it).
    route("POST", "$p/worlds") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val tree = serverFiles(s)
        when (b.apiString("action")) {
            "set_seed" -> tree.setProperty("level-seed", b.apiString("seed").orEmpty())
            "set_active" -> tree.setProperty("level-name", b.apiString("world_name").orEmpty())
            "delete_world" -> {
                val world = b.apiString("world_name").orEmpty()
                if (world == (tree.properties()["level-name"] ?: "world")) return@route call.apiError(409, "active_world", "Make another world active first")
                tree.delete(world)
            }
            "reset_dimension" -> {
                if (s.state != "offline") return@route call.apiError(409, "server_running", "Stop the server first")
                val level = tree.properties()["level-name"] ?: "world"
                val paper = s.eggId == 1
                tree.delete(when (b.apiString("dimension")) {
                    "nether" -> if (paper) "${level}_nether" else "$level/DIM-1"
                    "the_end" -> if (paper) "${level}_the_end" else "$level/DIM1"
                    "overworld" -> "$level/region"
                    else -> return@route call.apiError(422, "invalid_dimension")
                })
            }
            else -> return@route call.apiError(422, "invalid_action")
        }
        ok(call)
    }

    route("GET", "$p/databases") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("limit", 0); put("is_free_tier", s.billing == "quota") }.toString())
    }

    fun port(s: CloudStubState.Server) =
        manage.ports.getOrPut(s.identifier) { CloudManageState.Port("alloc_" + apiRandomId(8), manage.nextPort.getAndIncrement()) }

    route("GET", "$p/allocations") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val a = port(s)
        call.json(buildJsonObject {
            put("allocations", jsonObjects(listOf(a)) {
                put("id", a.id); put("ip", "127.0.0.1"); put("port", a.port); put("is_primary", true)
                if (a.alias.isNotEmpty()) { put("alias", a.alias); put("connection_address", "${a.alias}:${a.port}") }
            })
            put("limit", 1)
        }.toString())
    }

    route("PATCH", "$p/allocations/([^/]+)") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val a = port(s).takeIf { it.id == call.groups[1] } ?: return@route call.apiError(404, "not_found")
        a.alias = call.apiBody()?.apiString("alias") ?: return@route call.apiError(422, "invalid_request")
        ok(call)
    }

    // A Minecraft subdomain: 3 to 32 letters, digits or inner dashes, not another server's.
    fun subdomainProblem(s: CloudStubState.Server, sub: String): String? = when {
        !Regex("[a-z0-9][a-z0-9-]{1,30}[a-z0-9]").matches(sub) -> "Use 3 to 32 letters, digits or dashes"
        manage.subdomains.any { (server, taken) -> taken == sub && server != s.identifier } -> "$sub.$MC_BASE_DOMAIN is taken"
        else -> null
    }
    val numeric = "/cloud/api/servers/([0-9]+)"

    route("GET", "$numeric/mc-domain") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val check = call.query["check"]
        call.json(buildJsonObject {
            if (check != null) {
                val problem = subdomainProblem(s, check)
                put("available", problem == null)
                if (problem == null) put("domain", "$check.$MC_BASE_DOMAIN") else put("error", problem)
            } else {
                val sub = manage.subdomains[s.identifier]
                put("subdomain", sub.orEmpty()); put("domain", sub?.let { "$it.$MC_BASE_DOMAIN" }.orEmpty())
                put("status", if (sub != null) "active" else "none"); put("base_domain", MC_BASE_DOMAIN)
            }
        }.toString())
    }

    route("POST", "$numeric/mc-domain") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val sub = call.apiBody()?.apiString("subdomain").orEmpty()
        subdomainProblem(s, sub)?.let { return@route call.apiError(422, "invalid_subdomain", it) }
        manage.subdomains[s.identifier] = sub
        call.json(buildJsonObject { put("message", "Players can join at $sub.$MC_BASE_DOMAIN") }.toString())
    }

    route("GET", "$numeric/web-domain") { call ->
        cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("is_web_server", false); put("base_domain", WEB_BASE_DOMAIN) }.toString())
    }

    route("POST", "$numeric/web-domain") { call ->
        cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.apiError(422, "not_web_server", "Only a web server gets a website address")
    }

    route("GET", "$numeric/custom-domain") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("eligible", s.billing != "quota") }.toString())
    }

    fun members(s: CloudStubState.Server) = manage.members.getOrPut(s.identifier) { CopyOnWriteArrayList() }

    route("GET", "$p/members") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("members", jsonObjects(members(s)) { put("uuid", it.uuid); put("email", it.email); put("role", it.role) })
            put("can_manage", true)
        }.toString())
    }

    route("POST", "$p/members") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val email = b.apiString("email")?.trim()?.lowercase().orEmpty()
        when {
            '@' !in email -> return@route call.apiError(422, "invalid_email")
            allavelAccounts.byId(s.owner)?.email == email -> return@route call.apiError(422, "owner", "You own this server")
            members(s).any { it.email == email } -> return@route call.apiError(409, "already_member", "$email is already invited")
        }
        members(s) += CloudManageState.Member(java.util.UUID.randomUUID().toString(), email, b.apiString("role") ?: "viewer")
        call.json(buildJsonObject { put("message", "Invitation sent to $email") }.toString())
    }

    route("DELETE", "$p/members") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        if (!members(s).removeIf { it.uuid == call.query["member_uuid"] }) return@route call.apiError(404, "not_found")
        ok(call)
    }

    route("GET", "$p/activity") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val search = call.query["search"].orEmpty().lowercase()
        val entries = manage.activity[s.identifier].orEmpty().reversed().filter { search in it.event.lowercase() }
        call.json(buildJsonObject {
            put("activities", jsonObjects(entries.take(call.query["limit"]?.toIntOrNull() ?: 100)) {
                put("id", it.id); put("event", it.event); put("user_id", it.userId); put("ip", it.ip); put("created_at", it.at)
            })
        }.toString())
    }

    route("GET", "$p/sftp") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("host", call.host); put("port", 2022)
            put("username", "${allavelAccounts.byId(s.owner)?.name.orEmpty().lowercase()}.${s.identifier}")
        }.toString())
    }

    route("POST", "$p/sftp") { call ->
        cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("password", apiRandomId(16)) }.toString())
    }

    route("GET", "$p/migrate") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { putJsonObject("server") { s.region?.let { put("currentRegion", it) } } }.toString())
    }

    route("POST", "$p/switch-egg") { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val egg = cloudState.eggs.firstOrNull { it.first == (b["egg_id"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull() }
            ?: return@route call.apiError(422, "invalid_egg", "No such software")
        if (b.apiFlag("wipe_data")) serverFiles(s).apply { files.clear(); dirs.clear() }
        s.eggId = egg.first
        call.json(buildJsonObject { put("message", "${s.name} now runs ${egg.second}") }.toString())
    }

    route("DELETE", p) { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        cloudState.servers.remove(s)
        cloudServers.files.remove(s.identifier)
        panelTransfers.backups.remove(s.identifier)
        call.json(buildJsonObject { put("message", "Deleted ${s.name}") }.toString())
    }

    route("PATCH", p) { call ->
        val s = cloudServer(call) ?: return@route call.apiError(404, "not_found")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        s.name = b.apiString("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route call.apiError(422, "invalid_name", "A name is needed")
        b.apiString("description")?.let { s.description = it }
        call.json(buildJsonObject { put("server", serverJson(s, cloudState.eggs)) }.toString())
    }
}

/** A JSON array of one object per item of [items], each built by [build]. */
private fun <T> jsonObjects(items: Iterable<T>, build: kotlinx.serialization.json.JsonObjectBuilder.(T) -> Unit) =
    JsonArray(items.map { buildJsonObject { build(it) } })
