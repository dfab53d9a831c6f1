// Stand-in (not part of the launcher) for the Enzica AI service under `allavel.ai.baseUrl`: /v1/chat/completions
// (and /v1/chat), /v1/quota and the crash knowledge base /v1/crash-kb/{fixes,predict,reports}. No model: each answer
// is worked out from the request by plain rules, per tool the launcher offers (the mods, findings, options, causes
// or request lines named in the user message), and a request without a tool is "translated" word by word. The
// Enzica agent's requests (offering its tool set) get a tool call picked from the user's words, then a reply put
// together from the tool result sent back. A request with `"stream": true` is answered as a server-sent event
// stream of OpenAI-shaped chunks (content in pieces, tool-call arguments in two fragments, usage, `[DONE]`). Bearer
// tokens must be ones the account stand-in (AllavelAuthApi.kt) issued. Each user's calls count against a daily limit
// (the free plan's, unless a test sets [AiApi.limit]); past it the service answers 429 quota_exceeded. Crash-KB
// reports are stored and served back, aggregated, by signature.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AiApi {
    /** Completions a user may ask for per day. */
    @Volatile var limit: Int = FREE_LIMIT

    private val used = ConcurrentHashMap<String, Int>()
    private val calls = AtomicInteger()

    /** Every user message the service received, in order (what left the launcher). */
    val received: MutableList<String> = CopyOnWriteArrayList()

    private class Report(val signature: String, val mc: String, val loader: String, val action: String, val mod: String,
                         val mods: List<String>, val findings: List<String>)
    private val reports = CopyOnWriteArrayList<Report>()

    internal fun install(server: StubServer) {
        for (path in listOf("/ai/v1/chat/completions", "/ai/v1/chat")) server.route("POST", path) { call ->
            val user = server.allavelUser(call) ?: return@route unauthorized(call)
            val count = used.merge(user.id, 1) { a, b -> a + b }!!
            if (count > limit) {
                used.merge(user.id, -1) { a, b -> a + b }
                return@route call.json("""{"error":{"code":"quota_exceeded","message":"$limit of $limit requests used today"}}""", 429)
            }
            val body = Json.parseToJsonElement(call.text).jsonObject
            val completion = complete(body)
            if ((body["stream"] as? JsonPrimitive)?.booleanOrNull == true) call.respond(200, sse(completion).toByteArray(), "text/event-stream")
            else call.json(completion.toString())
        }
        server.route("GET", "/ai/v1/quota") { call ->
            val user = server.allavelUser(call) ?: return@route unauthorized(call)
            call.json("""{"used":${used[user.id] ?: 0},"limit":$limit}""")
        }
        server.route("POST", "/ai/v1/crash-kb/reports") { call ->
            server.allavelUser(call) ?: return@route unauthorized(call)
            val o = Json.parseToJsonElement(call.text).jsonObject
            val fix = o["fix"]!!.jsonObject
            reports += Report(o.str("signature"), o.str("minecraft_version"), o.str("loader"), fix.str("action"), fix.str("mod"),
                o.strings("mods"), o.strings("findings"))
            call.json("{}")
        }
        server.route("GET", "/ai/v1/crash-kb/fixes") { call ->
            server.allavelUser(call) ?: return@route unauthorized(call)
            val q = call.query
            val same = reports.filter { it.signature == q["signature"] && it.mc == q["minecraft_version"] && it.loader == q["loader"] }
            call.json(buildJsonObject { put("fixes", aggregate(same)) }.toString())
        }
        server.route("POST", "/ai/v1/crash-kb/predict") { call ->
            server.allavelUser(call) ?: return@route unauthorized(call)
            val o = Json.parseToJsonElement(call.text).jsonObject
            val adding = o.strings("adding").toSet()
            val present = adding + o.strings("installed")
            // A known fix warns when the mod it touched is being added and the crash's other mods are all present.
            val hits = reports.filter { it.mc == o.str("minecraft_version") && it.loader == o.str("loader") && it.mod in adding && present.containsAll(it.mods) }
            call.json(buildJsonObject { put("warnings", aggregate(hits)) }.toString())
        }
    }

    private fun unauthorized(call: StubServer.Call) =
        call.json("""{"error":{"code":"unauthorized","message":"sign in first"}}""", 401)

    private fun aggregate(list: List<Report>): JsonArray = buildJsonArray {
        list.groupBy { it.action to it.mod }.forEach { (key, group) ->
            addJsonObject {
                put("action", key.first); put("mod", key.second)
                put("mods", JsonArray(group.first().mods.map(::JsonPrimitive)))
                put("findings", JsonArray(group.first().findings.map(::JsonPrimitive)))
                put("reports", group.size)
            }
        }
    }

    private fun complete(body: JsonObject): JsonObject {
        val messages = body["messages"]!!.jsonArray.map { it.jsonObject }
        val system = messages.firstOrNull { it.str("role") == "system" }?.str("content").orEmpty()
        val userText = messages.last { it.str("role") == "user" }.str("content")
        received += userText
        val tools = (body["tools"] as? JsonArray).orEmpty().map { it.jsonObject["function"]!!.jsonObject.str("name") }
        val tool = tools.firstOrNull()
        val message = if ("list_instances" in tools) agent(messages) else buildJsonObject {
            put("role", "assistant")
            if (tool == null) put("content", translate(userText, system))
            else putJsonArray("tool_calls") {
                addJsonObject {
                    put("id", "call_0"); put("type", "function")
                    putJsonObject("function") { put("name", tool); put("arguments", answer(tool, userText).toString()) }
                }
            }
        }
        return buildJsonObject {
            putJsonArray("choices") {
                addJsonObject { put("index", 0); put("message", message); put("finish_reason", if ("tool_calls" in message) "tool_calls" else "stop") }
            }
            putJsonObject("usage") { put("prompt_tokens", userText.length / 4); put("completion_tokens", 50) }
        }
    }

    /**
     * The Enzica agent's next message: after a tool result, a reply made from that result; after a user message, a
     * call of the tool its words ask for (instances → list_instances, "disable <file>.jar" → disable_mod, leaving the
     * instance to the launcher's selection), else a short text.
     */
    private fun agent(messages: List<JsonObject>): JsonObject {
        val last = messages.last()
        if (last.str("role") == "tool") {
            val call = messages.flatMap { (it["tool_calls"] as? JsonArray).orEmpty() }.map { it.jsonObject }.last { it.str("id") == last.str("tool_call_id") }
            val name = call["function"]!!.jsonObject.str("name")
            val result = Json.parseToJsonElement(last.str("content"))
            val o = result as? JsonObject
            return buildJsonObject {
                put("role", "assistant")
                put("content", when {
                    result is JsonArray && name == "list_instances" -> "You have ${result.size} instances: " + result.joinToString { i ->
                        "${i.jsonObject.str("name")} (Minecraft ${i.jsonObject.str("minecraft_version")}, ${i.jsonObject.str("loader")})"
                    } + "."
                    o?.str("error") == "user_denied" -> "All right, I did not run $name."
                    o?.get("error") != null -> "$name failed: ${o.str("message")}"
                    o?.get("status") != null -> "Done: ${o.str("filename")} is ${o.str("status")}."
                    else -> "$name gave: $result"
                })
            }
        }
        val text = last.str("content")
        val disable = Regex("disable (\\S+\\.jar)\\b", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
        val (tool, args) = when {
            "instances" in text.lowercase() -> "list_instances" to buildJsonObject { }
            disable != null -> "disable_mod" to buildJsonObject { put("filename", disable) }
            else -> return buildJsonObject { put("role", "assistant"); put("content", "Ask me about your instances, or name a mod file to disable.") }
        }
        return buildJsonObject {
            put("role", "assistant")
            put("content", JsonNull)
            putJsonArray("tool_calls") {
                addJsonObject {
                    put("id", "call_${calls.incrementAndGet()}"); put("type", "function")
                    putJsonObject("function") { put("name", tool); put("arguments", args.toString()) }
                }
            }
        }
    }

    /** [completion] as a stream of chunks: its text in pieces, each tool call's arguments in two fragments, then usage. */
    private fun sse(completion: JsonObject): String {
        val choice = completion["choices"]!!.jsonArray[0].jsonObject
        val message = choice["message"]!!.jsonObject
        fun chunk(delta: JsonObject, finish: String? = null) = "data: " + buildJsonObject {
            putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) } }
            if (finish != null) put("usage", completion["usage"]!!)
        } + "\n\n"
        return buildString {
            message.str("content").chunked(16).forEach { append(chunk(buildJsonObject { put("content", it) })) }
            (message["tool_calls"] as? JsonArray).orEmpty().forEachIndexed { i, el ->
                val fn = el.jsonObject["function"]!!.jsonObject
                val args = fn.str("arguments")
                append(chunk(buildJsonObject {
                    putJsonArray("tool_calls") {
                        addJsonObject {
                            put("index", i); put("id", el.jsonObject.str("id")); put("type", "function")
                            putJsonObject("function") { put("name", fn.str("name")); put("arguments", args.take(args.length / 2)) }
                        }
                    }
                }))
                append(chunk(buildJsonObject {
                    putJsonArray("tool_calls") { addJsonObject { put("index", i); putJsonObject("function") { put("arguments", args.drop(args.length / 2)) } } }
                }))
            }
            append(chunk(buildJsonObject { }, choice.str("finish_reason")))
            append("data: [DONE]\n\n")
        }
    }

    /** The tool arguments worked out from the user message. */
    private fun answer(tool: String, text: String): JsonObject = when (tool) {
        "report_crash_analysis" -> {
            // Rows "m1 | name | version | mod id | enabled"; the culprit is the first enabled mod whose id or name the
            // crash text after the table mentions.
            val rows = text.lines().mapNotNull { l -> l.split(" | ").takeIf { it.size == 5 && it[0].matches(Regex("m\\d+")) } }
            val evidence = text.substringAfter("Crash report / log excerpt:", "").lowercase()
            val culprit = rows.firstOrNull { r -> r[4].trim() == "yes" && listOf(r[3], r[1]).any { it != "?" && it.lowercase() in evidence } }
            buildJsonObject {
                put("explanation", culprit?.let { "The crash report names ${it[1]}, so that mod most likely stopped the game." }
                    ?: "The crash report names none of the installed mods.")
                put("culprit", culprit?.get(0).orEmpty())
                put("finding", if ("Local analysis" in text) 1 else 0)
                putJsonArray("fixes") {
                    culprit?.let { c -> addJsonObject { put("action", "disable_mod"); put("mod", c[0]); put("reason", "It is named in the crash.") } }
                }
            }
        }
        "report_fps_analysis" -> {
            val causes = text.substringAfter("(id: text):\n", "").lines().filter { it.matches(Regex("[a-z0-9_]+: .*")) }
                .map { it.substringBefore(": ") to it.substringAfter(": ") }
            buildJsonObject {
                put("summary", "The launcher found ${causes.size} causes; ${causes.firstOrNull()?.second?.substringBefore(" — ") ?: "none"} costs the most.")
                putJsonArray("causes") { causes.forEach { (id, t) -> addJsonObject { put("id", id); put("explanation", t) } } }
            }
        }
        "plan_changes" -> {
            val request = text.lineSequence().first { it.startsWith("Request: ") }.removePrefix("Request: ").lowercase()
            val mods = text.lines().mapNotNull { l -> Regex("^(m\\d+): (.+), (\\S+), (on|off)$").find(l)?.groupValues }
            buildJsonObject {
                putJsonArray("steps") {
                    for (verb in listOf("disable", "remove")) mods.filter { m -> listOf(m[2], m[3]).any { "$verb ${it.lowercase()}" in request } }
                        .forEach { m -> addJsonObject { put("action", verb); put("mod", m[1]); put("reason", "You asked to $verb ${m[2]}.") } }
                    Regex("install ([a-z0-9 ]+?)(?: and |,|\\.|$)").findAll(request).forEach { mr ->
                        addJsonObject { put("action", "install"); put("query", mr.groupValues[1].trim()); put("reason", "You asked for it.") }
                    }
                    Regex("(\\d+) ?(gb|mb)").find(request)?.let { mr ->
                        val mb = mr.groupValues[1].toInt() * if (mr.groupValues[2] == "gb") 1024 else 1
                        addJsonObject { put("action", "set_memory"); put("max_mb", mb); put("reason", "You asked for $mb MB.") }
                    }
                }
                put("summary", "A plan for: ${request.take(80)}")
            }
        }
        "propose_modpack" -> {
            // The mods the description names after "with", separated by commas and "and".
            val wanted = text.substringAfter("Wanted pack:\n").substringAfter(" with ", "")
                .split(Regex(",| and ")).map { it.trim().trimEnd('.') }.filter { it.isNotEmpty() }
            buildJsonObject {
                put("name", text.substringAfter("Wanted pack:\n").substringBefore(" with ").trim().take(40))
                putJsonArray("mods") {
                    wanted.forEach { w ->
                        addJsonObject {
                            if (w.matches(Regex("[a-z0-9-]+"))) put("slug", w) else put("query", w)
                            put("reason", "The description asks for $w.")
                        }
                    }
                }
            }
        }
        "explain_config" -> {
            val name = text.lineSequence().first().removePrefix("File: ")
            val options = text.lines().drop(1).map { it.trim() }.filter { !it.startsWith("#") && Regex("^[A-Za-z_.]+\\s*[=:]").containsMatchIn(it) }
                .map { it.split(Regex("\\s*[=:]\\s*"), 2) }
            buildJsonObject {
                put("summary", "$name sets ${options.size} options: ${options.joinToString { it[0] }}.")
                putJsonArray("notes") { options.forEach { add("${it[0]} is set to ${it.getOrElse(1) { "" }}.") } }
            }
        }
        "explain_server_log" -> {
            val findings = text.lineSequence().first().substringAfter(": ")
            val last = text.lines().lastOrNull { it.isNotBlank() }.orEmpty()
            buildJsonObject { put("summary", "The launcher found: $findings. The log ends with: ${last.take(200)}") }
        }
        else -> buildJsonObject { }
    }

    /** A word-for-word "translation" into the language the system prompt names; unknown words and ⟦n⟧ tokens stay. */
    private fun translate(text: String, system: String): String {
        val words = WORDS[Regex("into (\\w+)").find(system)?.groupValues?.get(1)] ?: return text
        return Regex("[A-Za-z]+").replace(text) { m ->
            val t = words[m.value.lowercase()] ?: return@replace m.value
            if (m.value[0].isUpperCase()) t.replaceFirstChar { it.uppercase() } else t
        }
    }

    companion object {
        const val FREE_LIMIT = 20

        private val WORDS = mapOf(
            "Spanish" to mapOf("this" to "este", "mod" to "mod", "adds" to "añade", "new" to "nuevos", "blocks" to "bloques",
                "and" to "y", "items" to "objetos", "see" to "ver", "the" to "la", "wiki" to "wiki", "for" to "para", "more" to "más",
                "features" to "funciones", "install" to "instala", "it" to "lo", "with" to "con", "fast" to "rápido"),
            "German" to mapOf("this" to "dieser", "adds" to "fügt", "new" to "neue", "blocks" to "Blöcke", "and" to "und", "items" to "Gegenstände"),
        )

        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, AiApi>())

        /** The AI stand-in installed on [server]. */
        fun of(server: StubServer): AiApi = byServer.getOrPut(server) { AiApi() }

        private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        private fun JsonObject.strings(key: String): List<String> =
            (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }
}

fun StubServer.installAiApi() = AiApi.of(this).install(this)
