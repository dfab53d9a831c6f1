// Stand-in (not part of the launcher) for the support and Enzica calls of the Allavel Cloud website API that
// features/cloud's SupportApi and EnzicaApi make on `allavel.cloud.baseUrl`: tickets (open, list, read a thread,
// reply; each new ticket gets the desk's receipt and an internal triage note the owner must not see) and Enzica,
// which here is no model but plain rules over what it is sent: chat answers from the question and the server named,
// the plan assistant picks the cheapest catalogue plan for the players asked about, diagnose reads the sent log lines
// for known failures, auto-fix applies the EULA fix to the server's files (only for an account with a paid plan or
// paid server: billing is unpaid unless a test's own call on the Cloud stand-in sets it), and install-plugin puts a
// plugin jar in the server's plugins/.
package com.allavel.stubs

import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CloudSupportState {
    class Message(val id: String, val role: String, val body: String, val at: String, val internal: Boolean = false)
    class Ticket(val id: String, val owner: String, val subject: String, val category: String, val priority: String,
                 val serverId: Long?, val createdAt: String) {
        val messages = CopyOnWriteArrayList<Message>()
        @Volatile var status = "open"
    }

    val tickets = CopyOnWriteArrayList<Ticket>()
    /** What Enzica was asked, as "route: text". */
    val asked = CopyOnWriteArrayList<String>()
    private val seq = AtomicLong()
    private val start = Instant.now().epochSecond

    fun next() = seq.incrementAndGet()
    /** Whole-second timestamps that grow with every event, so their text sorts in time order. */
    fun now(): String = Instant.ofEpochSecond(start + next()).toString()
}

private val supportByServer = Collections.synchronizedMap(WeakHashMap<StubServer, CloudSupportState>())

val StubServer.cloudSupport: CloudSupportState get() = supportByServer.getOrPut(this) { CloudSupportState() }

fun StubServer.installCloudSupportApi() {
    val st = cloudSupport
    val cloud = cloudState
    val p = "/cloud/api"

    fun ticketJson(t: CloudSupportState.Ticket) = buildJsonObject {
        put("id", t.id); put("subject", t.subject); put("category", t.category); put("status", t.status)
        put("priority", t.priority); put("created_at", t.createdAt)
        t.messages.lastOrNull { !it.internal }?.let { put("last_message_at", it.at); put("last_message_role", it.role) }
        t.serverId?.let { put("related_server_id", it) }
    }

    route("GET", "$p/tickets") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject { put("tickets", buildJsonArray { st.tickets.filter { it.owner == u.id }.forEach { add(ticketJson(it)) } }) }.toString())
    }

    route("GET", "$p/tickets/([^/]+)") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val t = st.tickets.firstOrNull { it.owner == u.id && it.id == call.groups[0] } ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("ticket", ticketJson(t))
            put("messages", buildJsonArray {
                t.messages.forEach { m ->
                    add(buildJsonObject { put("id", m.id); put("author_role", m.role); put("body", m.body); put("created_at", m.at); put("is_internal", m.internal) })
                }
            })
        }.toString())
    }

    route("POST", "$p/tickets") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val subject = b.apiString("subject")?.trim().orEmpty()
        val body = b.apiString("body")?.trim().orEmpty()
        val category = b.apiString("category").orEmpty()
        if (subject.isEmpty() || body.isEmpty() || category !in listOf("server", "billing", "suggestion", "other")) {
            return@route call.apiError(422, "invalid_request", "A subject, a message and a known category are needed")
        }
        val serverId = (b["related_server_id"] as? JsonPrimitive)?.longOrNull
        if (serverId != null && cloud.servers.none { it.id == serverId && it.owner == u.id }) return@route call.apiError(404, "not_found", "No such server")
        val t = CloudSupportState.Ticket("T-${1000 + st.next()}", u.id, subject, category, b.apiString("priority") ?: "normal", serverId, st.now())
        t.messages += CloudSupportState.Message("m${st.next()}", "user", body, st.now())
        t.messages += CloudSupportState.Message("m${st.next()}", "system", "We received ticket ${t.id} (\"$subject\"). The team answers in this thread.", st.now())
        t.messages += CloudSupportState.Message("m${st.next()}", "staff", "Triage: $category, ${t.priority}", st.now(), internal = true)
        st.tickets += t
        call.json(buildJsonObject { put("ticket", ticketJson(t)) }.toString(), 201)
    }

    route("POST", "$p/tickets/([^/]+)/messages") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val t = st.tickets.firstOrNull { it.owner == u.id && it.id == call.groups[0] } ?: return@route call.apiError(404, "not_found")
        if (t.status == "closed") return@route call.apiError(409, "ticket_closed", "This ticket is closed")
        val body = call.apiBody()?.apiString("body")?.trim().orEmpty()
        if (body.isEmpty()) return@route call.apiError(422, "invalid_request")
        t.messages += CloudSupportState.Message("m${st.next()}", "user", body, st.now())
        call.json("""{"ok":true}""", 201)
    }

    // ── Enzica ──
    fun lastQuestion(b: JsonObject): String =
        b["messages"]?.jsonArray?.lastOrNull { (it.jsonObject["role"] as? JsonPrimitive)?.content == "user" }
            ?.jsonObject?.apiString("content").orEmpty()

    fun server(userId: String, uuid: String?) = cloud.servers.firstOrNull { it.owner == userId && it.uuid == uuid }

    route("POST", "$p/v6/enzica/chat") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (!cloudAccount.aiEnabled(u.id)) return@route call.json("""{"ok":false,"error":"ENZICA_DISABLED"}""")
        val q = lastQuestion(b)
        st.asked += "chat: $q"
        val s = server(u.id, b.apiString("serverUuid"))
        val about = s?.let { "${it.name} is ${it.state} with ${it.ramMb} MB of RAM. " }.orEmpty()
        val answer = when {
            "plugin" in q.lowercase() -> "Plugins go in the plugins folder; I can install one by name from the server's Enzica tab."
            "lag" in q.lowercase() || "slow" in q.lowercase() -> "Lower the view distance in server.properties or add RAM."
            else -> "You asked: \"$q\"."
        }
        call.json(buildJsonObject { put("ok", true); put("reply", about + answer) }.toString())
    }

    route("POST", "$p/v6/enzica/plan-assistant") { call ->
        allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val q = lastQuestion(call.apiBody() ?: return@route call.apiError(400, "invalid_request"))
        st.asked += "plan: $q"
        val players = Regex("(\\d+)\\s*(players|friends|people)").find(q)?.groupValues?.get(1)?.toIntOrNull()
        val reply = if (players == null) "How many players will join at once?" else {
            val need = 2048 + players * 256
            val plan = cloud.plans.filter { it.ramMb >= need }.minByOrNull { it.priceCents }
            if (plan == null) "For $players players you need a custom plan with at least $need MB of RAM."
            else "For $players players take ${plan.name}: ${plan.ramMb} MB of RAM for $%.2f a month.".format(plan.priceCents / 100.0)
        }
        call.json(buildJsonObject { put("reply", reply) }.toString())
    }

    route("POST", "$p/v6/enzica/diagnose") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        server(u.id, b.apiString("serverUuid")) ?: return@route call.apiError(404, "not_found")
        val logs = b["logs"]?.jsonArray?.map { (it as JsonPrimitive).content }.orEmpty()
        st.asked += "diagnose: ${logs.size} lines"
        call.json(buildJsonObject {
            putJsonObject("diagnostic") {
                when {
                    logs.any { "agree to the EULA" in it } -> {
                        put("crashed", true); put("root_cause", "The Minecraft EULA is not accepted"); put("severity", "high")
                        put("explanation", "The server stops at start until `eula.txt` says `eula=true`.")
                        putJsonObject("proposed_fix") {
                            put("action_type", "fix_eula"); put("title", "Accept the EULA")
                            put("description", "Writes eula=true to eula.txt and restarts the server.")
                            putJsonObject("patch_data") { put("file", "eula.txt"); put("eula", "true") }
                        }
                    }
                    logs.any { "FAILED TO BIND TO PORT" in it } -> {
                        put("crashed", true); put("root_cause", "The port is taken"); put("severity", "high")
                        put("explanation", "Another process holds the server port.")
                    }
                    else -> { put("crashed", false); put("explanation", "No failure in the last ${logs.size} lines.") }
                }
            }
        }.toString())
    }

    route("POST", "$p/v6/enzica/auto-fix") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val s = server(u.id, b.apiString("serverUuid")) ?: return@route call.apiError(404, "not_found")
        val paid = !cloud.owned[u.id].isNullOrEmpty() || cloud.servers.any { it.owner == u.id && it.billing != "quota" }
        if (!paid) return@route call.apiError(403, "paid_plan_required", "Automatic fixes need a paid plan")
        val fix = b["confirmed_fix"]?.jsonObject
        if (fix?.apiString("action_type") != "fix_eula") {
            return@route call.json(buildJsonObject { put("fixed", false); put("rootCause", "This fix can't be applied automatically") }.toString())
        }
        val files = serverFiles(s)
        val backup = "before-auto-fix-${st.next()}"
        files.files[files.norm("eula.txt")]?.let { files.put("backups/$backup/eula.txt", it) }
        files.put("eula.txt", "eula=true\n".toByteArray())
        s.state = "running"
        serverConsole(s).power("restart")
        call.json(buildJsonObject {
            put("fixed", true); put("fixTitle", "Accepted the EULA"); put("rootCause", "The Minecraft EULA is not accepted")
            putJsonObject("backup") { put("name", backup) }
            put("rebooted", true)
        }.toString())
    }

    route("POST", "$p/v6/enzica/install-plugin") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val s = server(u.id, b.apiString("serverUuid")) ?: return@route call.apiError(404, "not_found")
        val name = b.apiString("plugin")?.filter { it.isLetterOrDigit() }.orEmpty()
        if (name.length < 2) return@route call.apiError(422, "invalid_plugin", "Unknown plugin")
        serverFiles(s).put("plugins/$name.jar", Hangar.pluginJar(name, "1.0.0"))
        call.json(buildJsonObject { put("message", "Installed $name 1.0.0 on ${s.name}") }.toString())
    }
}
