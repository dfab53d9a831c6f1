package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modules.host.AiChatAccess
import com.allavel.launcher.features.modules.runtime.HostCall
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.HostFunction
import com.allavel.launcher.features.modules.runtime.JsonReader
import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.ModuleScope
import com.allavel.launcher.features.modules.runtime.OfficialExtension
import com.allavel.launcher.features.modules.runtime.optionalObject
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.ScriptableObject

/**
 * The official AI agent extension: installs allavel.official.agent with
 * tools(), complete(request), runTool(call, context) and notice(level, text).
 */
class AllavelAiExtension(
    private val runtime: ModuleRuntime,
    private val host: ModuleHost,
    moduleDir: Path,
) : OfficialExtension {
    val session = AgentSession()
    val tools = AgentTools(
        services = host.services,
        mods = host.modsService,
        modrinth = host.modrinth,
        testRunner = host.launches.tester,
    )

    private val prefs = JsonFileStore(moduleDir.resolve("agent.json"), AgentPrefs.serializer()) { AgentPrefs() }

    /** The streaming flush cap: publish at most every ~33ms (~30Hz). */
    private val streamThrottleNanos = 33_000_000L

    init {
        refreshUser()
    }

    private fun userId(): String? {
        val auth = host.services.allavel.state.value
        return (auth as? AllavelAuthState.SignedIn)?.user?.userId
    }

    /** Re-reads the per-user yolo preference. */
    fun refreshUser() {
        val id = userId()
        // A guest, or a user with no stored preference, gets yolo off.
        session.yolo = id?.let { prefs.value.yoloByUser[it] } ?: false
    }

    /** Yolo is per authenticated user and can never change for a guest. */
    fun setYolo(enabled: Boolean) {
        val id = userId()
        // A guest can never turn yolo on. The preference is stored only under a signed-in user id.
        session.yolo = enabled && id != null
        if (id != null) prefs.set(AgentPrefs(prefs.value.yoloByUser + (id to enabled)))
    }

    fun refreshQuota() {
        host.services.scope.launch {
            runCatching { host.aiClient.quota() }.onSuccess { session.setQuota(it) }
        }
    }

    override fun onDeactivating() {
        session.stop()
    }

    override fun install(cx: Context, scope: ModuleScope, allavel: ScriptableObject) {
        val lib = scope.library
        val ai = cx.newObject(lib) as ScriptableObject
        val agent = cx.newObject(lib) as ScriptableObject

        installFn(cx, lib, agent, "tools", 0) { _ -> JsonArray(tools.all.map { it.definition() }) }
        installFn(cx, lib, agent, "complete", 1) { c ->
            c.require("ai")
            complete(c.json(0, "request") ?: throw HostError.invalid("request", "is required"))
        }
        // runTool(call, context?): executes one tool call from a completion's
        // tool_calls. context.instanceId fills in "instance" when the tool takes
        // one and the arguments omit it. Returns { content, ok, denied }.
        installFn(cx, lib, agent, "runTool", 2) { c ->
            val call = optionalObject(c.json(0, "call"), "call")
                ?: throw HostError.invalid("call", "is required")
            val context = c.options(1, "context")
            runTool(call, context)
        }
        // notice(level, text): a status line shown in the host's transcript.
        installFn(cx, lib, agent, "notice", 2) { c ->
            val level = c.string(0, "level")
            // Only these three levels are accepted. Any other level is rejected before a notice is
            // added.
            if (level !in listOf("info", "warning", "error")) {
                throw HostError.invalid("level", "must be \"info\", \"warning\" or \"error\"")
            }
            session.add(
                NoticeChatEntry(
                    id = session.nextId(),
                    level = level,
                    text = UiText.Raw(c.string(1, "text", 1, 2000)),
                ),
            )
            true
        }

        // READONLY and PERMANENT keep scripts from replacing or deleting the namespace.
        ai.defineProperty("agent", agent, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
        allavel.defineProperty("official", ai, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
    }

    private fun complete(request: JsonElement): JsonObject {
        // Checked before any entry is added, so a stopped session leaves nothing in the feed.
        session.checkStop()
        val body = AiChatAccess.buildBody(request)
        val entryId = session.nextId()
        // The placeholder goes in before streaming so every delta has an entry to replace.
        session.add(AssistantChatEntry(entryId, "", "", true))

        var lastPublish = 0L
        val text = StringBuilder()
        val reasoning = StringBuilder()
        fun publish(force: Boolean) {
            val now = System.nanoTime()
            // Deltas closer than 33ms to the last publish only grow the buffers. With deltas every
            // 10ms, roughly every fourth one reaches the feed.
            if (!force && now - lastPublish < streamThrottleNanos) return
            lastPublish = now
            session.replace(entryId) {
                (it as AssistantChatEntry).copy(
                    text = text.toString(),
                    reasoning = reasoning.toString(),
                )
            }
        }

        try {
            val result = runtime.token.await {
                session.cancellable {
                    host.aiClient.stream(
                        body = body,
                        onDelta = { text.append(it); publish(force = false) },
                        onReasoningDelta = { if (it.isNotEmpty()) { reasoning.append(it); publish(force = false) } },
                    )
                }
            }
            // Forced so the last throttled deltas reach the entry before it is finalised or
            // removed.
            publish(force = true)
            // A reply with blank content leaves no empty bubble in the feed. Otherwise the final
            // text replaces the streamed text and streaming ends.
            if (result.content.isNullOrBlank()) session.remove(entryId)
            else session.replace(entryId) { (it as AssistantChatEntry).copy(text = result.content, streaming = false) }
            refreshQuota()
            return buildJsonObject {
                put("message", result.messageJson())
                put(
                    "usage",
                    buildJsonObject {
                        put("input_tokens", result.inputTokens)
                        put("output_tokens", result.outputTokens)
                    },
                )
                // A missing finish reason is sent as JSON null rather than left out.
                put("finish_reason", result.finishReason?.let { JsonPrimitive(it) } ?: JsonNull)
            }
        } catch (e: Throwable) {
            // Salvage or drop the partial bubble: an error with content freezes
            // the text read so far, and one without content removes the empty shell.
            publish(force = true)
            // Throwable includes cancellation, so a stopped stream is also cleaned up here before
            // it is rethrown.
            if (text.isBlank()) session.remove(entryId)
            else session.replace(entryId) { (it as AssistantChatEntry).copy(streaming = false) }
            throw e
        }
    }

    private fun runTool(call: JsonReader, context: JsonReader?): JsonObject {
        session.checkStop()
        // The call must carry an id of 1 to 200 characters, which is echoed on the tool card.
        val callId = call.string("id", true, 1, 200)!!
        call.enum("type", listOf("function"))
        val function = call.obj("function", required = true)!!
        val name = function.string("name", required = true)!!
        val rawArguments = function.string("arguments") ?: "{}"
        function.done()
        call.done()
        val contextInstance = context?.string("instanceId", trim = true)
        context?.done()

        val tool = tools.find(name)
        if (tool == null) {
            // An unknown tool gets a warning notice in the feed instead of a tool card.
            session.add(
                NoticeChatEntry(
                    id = session.nextId(),
                    level = "warning",
                    text = UiText.Raw("Unknown tool requested: $name"),
                ),
            )
            return result(
                buildJsonObject {
                    put("error", "unknown_tool")
                    put("message", "There is no tool named $name.")
                }.toString(),
                ok = false,
                denied = false,
            )
        }

        // Blank or missing arguments become "{}". Text that fails to parse, or parses to anything
        // but an object, gives null and is reported as invalid_arguments below.
        val parsed = runCatching { Json.parseToJsonElement(rawArguments.ifBlank { "{}" }) as? JsonObject }.getOrNull()
        val takesInstance = ((tool.parameters["properties"] as? JsonObject)?.containsKey("instance") == true)
        val args = when {
            // The instance is filled in only when the tool declares an "instance" property, the
            // arguments lack that key, and the context supplies one. An explicit JSON null in the
            // arguments is kept, because the lookup then returns JsonNull, not Kotlin null.
            parsed != null && takesInstance && parsed["instance"] == null && contextInstance != null ->
                JsonObject(parsed + ("instance" to JsonPrimitive(contextInstance)))
            else -> parsed
        }

        val entryId = session.nextId()
        if (args == null) {
            session.add(
                ToolChatEntry(
                    id = entryId,
                    callId = callId,
                    tool = name,
                    summary = UiText.Raw(name),
                    mutating = tool.mutating,
                    status = ToolStatus.FAILED,
                    result = "Invalid arguments",
                ),
            )
            return result("""{"error":"invalid_arguments","message":"The arguments are not a JSON object."}""", ok = false, denied = false)
        }

        session.add(
            ToolChatEntry(
                id = entryId,
                callId = callId,
                tool = name,
                summary = tool.summary(args),
                mutating = tool.mutating,
                status = if (tool.mutating) ToolStatus.PREPARING else ToolStatus.RUNNING,
            ),
        )
        val ctx = ToolContext(
            approve = { summary, details -> session.awaitApproval(entryId, name, summary, details) },
            noteTrash = { instanceId, file ->
                session.updateTool(entryId) { e -> e.copy(trashed = instanceId to file) }
            },
        )
        try {
            val (content, ok) = runtime.token.await { session.cancellable { tools.execute(tool, args, ctx) } }
            session.updateTool(entryId) { e ->
                e.copy(status = if (ok) ToolStatus.DONE else ToolStatus.FAILED, result = preview(content))
            }
            return result(content, ok, denied = false)
        } catch (e: ToolDeniedException) {
            return result(
                """{"error":"user_denied","message":"The user declined this action. Do not retry it unless the user asks for it."}""",
                ok = false,
                denied = true,
            )
        } catch (e: HostError) {
            // A cancelled tool is marked as such and the error propagates.
            if (e.code == "cancelled") {
                session.updateTool(entryId) { it.copy(status = ToolStatus.CANCELLED) }
            }
            throw e
        }
    }

    /** The card preview: the tool's own message, else a readable blob. */
    private fun preview(content: String): String {
        val raw = runCatching { Json.parseToJsonElement(content) as? JsonObject }.getOrNull()
        val message = (raw?.get("message") as? JsonPrimitive)?.content
        // Whitespace runs collapse to one space and the preview is capped at 240 characters, so
        // "a\n\n  b" becomes "a b".
        return (message ?: content).replace(Regex("\\s+"), " ").take(240)
    }

    private fun result(content: String, ok: Boolean, denied: Boolean) =
        buildJsonObject { put("content", content); put("ok", ok); put("denied", denied) }

    /** Restores the file a tool entry moved to the trash. */
    fun restore(entryId: Long) {
        // Returns silently when the id is absent, names a non-tool entry, or nothing was trashed.
        val entry = (session.entries.value.firstOrNull { it.id == entryId } as? ToolChatEntry) ?: return
        val (instanceId, file) = entry.trashed ?: return
        host.modsService.restoreFromTrash(instanceId, file)
        // Marked restored only after restoreFromTrash returns. If it throws, the flag stays unset.
        session.updateTool(entryId) { it.copy(restored = true) }
    }

    private fun installFn(cx: Context, lib: ScriptableObject, ns: ScriptableObject, name: String, arity: Int, impl: (HostCall) -> Any?) {
        val fn = HostFunction(name, arity, runtime, impl)
        // Gives the host function the library's function prototype and parent scope, like a
        // script-defined function.
        ScriptRuntime.setFunctionProtoAndParent(fn, cx, lib)
        ns.defineProperty(name, fn, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
    }
}
