/*
 * Gives module scripts an `agent` object for listing tools, streaming model completions, running
 * tool calls and posting notices, and mirrors each step as an entry in the shared AgentSession
 * transcript. A completion first adds an empty streaming assistant entry, refreshes it at a
 * throttled rate as content and reasoning arrive, then settles or removes it when the stream ends
 * or fails. A tool call is validated, its arguments are parsed and possibly given the selected
 * instance, and a tool entry is added and then updated with the outcome. The per-account YOLO
 * grant is kept in agent.json in the module directory and copied into the session whenever the
 * account is re-read.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modules.host.AiChatAccess
import com.allavel.launcher.features.modules.host.AiStreamEvent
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
 * The official `agent` object for module scripts: tool listing, streamed
 * completions, tool execution and transcript notices, all recorded in the
 * [AgentSession].
 */
class AllavelAiExtension(
    private val runtime: ModuleRuntime,
    private val host: ModuleHost,
    moduleDir: Path,
) : OfficialExtension {

    /**
     * Shared transcript and state: every script call and the host-facing methods below add,
     * replace or remove entries here.
     */
    val session = AgentSession()

    val tools =
        AgentTools(
            services = host.services,
            mods = host.modsService,
            modrinth = host.modrinth,
            tester = host.launches.tester,
        )

    /**
     * Holds the YOLO grants keyed by user id, and falls back to an empty AgentPrefs when the file
     * is absent.
     */
    private val prefs: JsonFileStore<AgentPrefs> =
        JsonFileStore(moduleDir.resolve("agent.json"), AgentPrefs.serializer()) { AgentPrefs() }

    /**
     * 33 ms between transcript refreshes while streaming, so at most about 30 updates a second;
     * the final text is published separately, without this limit.
     */
    private val streamThrottleNanos = 33_000_000L

    init {
        // The account state is read once here, so the session starts with the grant of whoever is
        // signed in at construction.
        refreshUser()
    }

    private fun userId(): String? =
        (host.services.allavel.state.value as? AllavelAuthState.SignedIn)?.user?.userId

    /** Reloads the YOLO setting stored for the signed-in account; it is a per-account grant. */
    fun refreshUser() {
        // Resolves to false both without a signed-in user and for a user with no stored entry.
        session.setYolo(userId()?.let { prefs.value.yoloByUser[it] ?: false } ?: false)
    }

    /**
     * Grant or revoke YOLO for the current account. Persisted immediately;
     * without a signed-in account it stays off.
     */
    fun setYolo(enabled: Boolean) {
        val user = userId()
        session.setYolo(enabled && user != null)
        // Only the current user's key is overwritten, so if "u1" enables it, other users' grants
        // in the map stay as they were.
        if (user != null) prefs.set(AgentPrefs(prefs.value.yoloByUser + (user to enabled)))
    }

    /** Refresh the shown allowance in the background; failures are ignored. */
    fun refreshQuota() {
        host.services.scope.launch {
            runCatching { host.aiClient.quota() }.onSuccess { session.setQuota(it) }
        }
    }

    override fun onDeactivating() {
        session.stop()
    }

    /** Expose `official.agent` on the `allavel` object. */
    override fun install(
        cx: Context,
        scope: ModuleScope,
        allavel: ScriptableObject,
    ) {
        val lib = scope.library
        val official = cx.newObject(lib) as ScriptableObject
        val agent = cx.newObject(lib) as ScriptableObject

        // Each function is defined READONLY and PERMANENT, so a script can neither reassign nor
        // delete it.
        installFunction(cx, lib, agent, "tools", arity = 0) {
            JsonArray(tools.all.map { it.definition() })
        }

        // The `ai` requirement is checked before the request argument is read.
        installFunction(cx, lib, agent, "complete", arity = 1, impl = { c ->
            c.require("ai")
            val request = c.json(0, "request")
                ?: throw HostError.invalid("request", "is required")
            complete(request)
        })

        // The second argument is optional context whose `instanceId` may fill in a tool's missing
        // instance argument.
        installFunction(cx, lib, agent, "runTool", arity = 2, impl = { c ->
            val call = optionalObject(c.json(0, "call"), "call")
                ?: throw HostError.invalid("call", "is required")
            val context = c.options(1, "context")
            runTool(call, context)
        })

        // Adds an info, warning or error notice to the transcript; the text is read with the
        // bounds 1 and 2000.
        installFunction(cx, lib, agent, "notice", arity = 2, impl = { c ->
            val level = c.string(0, "level")
            if (level !in listOf("info", "warning", "error")) {
                throw HostError.invalid("level", "must be \"info\", \"warning\" or \"error\"")
            }
            session.add(NoticeChatEntry(session.nextId(), level, UiText.Raw(c.string(1, "text", 1, 2000))))
            true
        })

        official.defineProperty("agent", agent, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
        // The same flags protect `official` on the `allavel` object.
        allavel.defineProperty("official", official, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
    }

    private fun complete(request: JsonElement): JsonObject {
        // If this throws, no transcript entry has been created yet, so nothing is left to clean
        // up.
        session.checkStop()
        val body = AiChatAccess.buildBody(request)
        // An empty-shell entry gives streamed content a live home in the
        // transcript; it is replaced wholesale (or removed) when the call ends.
        val entryId = session.nextId()
        session.add(AssistantChatEntry(entryId, "", "", streaming = true))

        val text = StringBuilder()
        val reasoning = StringBuilder()
        // Time of the last throttled publish; each stream event compares it with
        // System.nanoTime().
        var last = 0L

        try {
            val completion =
                runtime.token.await {
                    session.cancellable {
                        host.aiClient.stream(body) { ev ->
                            when (ev) {
                                is AiStreamEvent.Content -> text.append(ev.text)
                                is AiStreamEvent.Reasoning -> reasoning.append(ev.text)
                                // Tool calls are not rendered while streaming.
                                is AiStreamEvent.ToolCallStarted -> Unit
                            }
                            val now = System.nanoTime()
                            // For example, after a publish at 0 ms, events at 10 and 20 ms only
                            // append to the buffers, and one at 40 ms publishes everything
                            // collected so far.
                            if (now - last >= streamThrottleNanos) {
                                last = now
                                session.replace(entryId) {
                                    (it as AssistantChatEntry).copy(
                                        content = text.toString(),
                                        reasoning = reasoning.toString(),
                                    )
                                }
                            }
                        }
                    }
                }
            // One final, unthrottled publish of the complete text and reasoning.
            session.replace(entryId) {
                (it as AssistantChatEntry).copy(
                    content = text.toString(),
                    reasoning = reasoning.toString(),
                )
            }
            val content = completion.content
            // Success is judged by the completion's own content, not by the streamed text, so a
            // reply with no content loses its row even if reasoning streamed in.
            if (content.isNullOrBlank()) session.remove(entryId)
            else session.replace(entryId) { (it as AssistantChatEntry).copy(content = content, streaming = false) }
            // The allowance is refreshed only after a successful completion.
            refreshQuota()

            return buildJsonObject {
                put("message", completion.messageJson())
                put(
                    "usage",
                    buildJsonObject {
                        put("input_tokens", completion.inputTokens)
                        put("output_tokens", completion.outputTokens)
                    },
                )
                // A missing finish reason becomes an explicit JSON null rather than an absent key.
                put("finish_reason", completion.finishReason?.let { JsonPrimitive(it) } ?: JsonNull)
            }
        } catch (error: Throwable) {
            // Settle the streaming row whatever happened.
            session.replace(entryId) {
                (it as AssistantChatEntry).copy(
                    content = text.toString(),
                    reasoning = reasoning.toString(),
                )
            }
            // A failure before any content arrived removes the row; partial text stays visible but
            // is no longer marked as streaming.
            if (text.isBlank()) session.remove(entryId)
            else session.replace(entryId) { (it as AssistantChatEntry).copy(streaming = false) }
            throw error
        }
    }

    private fun runTool(
        call: JsonReader,
        context: JsonReader?,
    ): JsonObject {
        session.checkStop()
        // Parses the OpenAI-style call shape `{id, type: "function", function: {name,
        // arguments}}`; the done() calls run after each object has been read.
        val callId = call.string("id", true, 1, 200)!!
        call.enum("type", listOf("function"))
        val function = call.obj("function", true)!!
        val name = function.string("name", true)!!
        // Missing arguments default to an empty object, and a blank string is treated the same way
        // below.
        val rawArgs = function.string("arguments") ?: "{}"
        function.done()
        call.done()
        val selected = context?.string("instanceId", allowNull = true)
        context?.done()

        val tool = tools.find(name)
        if (tool == null) {
            session.add(
                NoticeChatEntry(session.nextId(), "warning", UiText.Raw("Unknown tool requested: $name")),
            )
            // An unknown name is answered as a failed result the script can hand back to the
            // model, not as a thrown error.
            return result(
                """{"error":"unknown_tool","message":"There is no tool named $name."}""",
                ok = false,
                denied = false,
            )
        }

        // Anything that does not parse to a JSON object, such as "[1]" or malformed text, becomes
        // null and is answered below as invalid arguments.
        val parsed = runCatching { Json.parseToJsonElement(rawArgs.ifBlank { "{}" }) as? JsonObject }.getOrNull()
        // The selected instance fills in a missing `instance` argument when
        // the tool takes one; an explicitly given one always wins.
        val args =
            if (parsed != null && "instance" in (tool.parametersSchema["properties"] as? JsonObject).orEmpty() && parsed["instance"] == null && selected != null) {
                // A JSON null `instance` is a JsonNull value rather than a missing key, so it is
                // kept. With selected "abc" and args {}, the tool receives {"instance":"abc"}.
                JsonObject(parsed + ("instance" to JsonPrimitive(selected)))
            } else {
                parsed
            }

        val entryId = session.nextId()
        // Even invalid calls get a FAILED entry, so every tool call the model makes shows up in
        // the transcript.
        if (args == null) {
            session.add(
                ToolChatEntry(
                    entryId,
                    callId,
                    name,
                    UiText.Raw(name),
                    tool.destructive,
                    ToolStatus.FAILED,
                    preview = "Invalid arguments",
                ),
            )
            return result("""{"error":"invalid_arguments","message":"The arguments are not a JSON object."}""", ok = false, denied = false)
        }
        // Destructive tools start as PREPARING, not RUNNING, because they may first wait for the
        // user's approval.
        session.add(
            ToolChatEntry(
                entryId,
                callId,
                name,
                tool.approvalLabel(args),
                tool.destructive,
                if (tool.destructive) ToolStatus.PREPARING else ToolStatus.RUNNING,
            ),
        )
        // The approval callback waits on the session for this entry; the trash callback records
        // the (instance, file) pair that restore() reads later.
        val ctx =
            ToolContext(
                { summary, details -> session.awaitApproval(entryId, name, summary, details) },
                { instanceId, file ->
                    session.updateTool(entryId) { it.copy(trashed = instanceId to file) }
                },
            )

        return try {
            // The call can be interrupted either through the runtime token or through the
            // session's cancellation.
            val (content, ok) = runtime.token.await { session.cancellable { tools.execute(tool, args, ctx) } }
            session.updateTool(entryId) {
                it.copy(status = if (ok) ToolStatus.DONE else ToolStatus.FAILED, preview = preview(content))
            }
            result(content, ok, denied = false)
        } catch (_: ToolDeniedException) {
            result(
                """{"error":"user_denied","message":"The user declined this action. Do not retry it unless the user asks for it."}""",
                ok = false,
                denied = true,
            )
        } catch (error: HostError) {
            // Only a cancellation changes the entry's status here; every other host error leaves
            // the status as it was and is rethrown.
            if (error.code == "cancelled") session.updateTool(entryId) { it.copy(status = ToolStatus.CANCELLED) }
            throw error
        }
    }

    /**
     * Shows a tool result's `message` primitive if the content is a JSON object that has one,
     * otherwise the raw content.
     */
    private fun preview(content: String): String {
        val obj = runCatching { Json.parseToJsonElement(content) as? JsonObject }.getOrNull()
        val text =
            (obj?.get("message") as? JsonPrimitive)?.content ?: content
        // Collapses each whitespace run to one space and keeps the first 240 characters, so "a\n\n
        // b" becomes "a b".
        return text.replace(Regex("\\s+"), " ").take(240)
    }

    /**
     * Envelope returned to scripts; `content` stays a string, so structured tool output has to be
     * parsed by the caller.
     */
    private fun result(
        content: String,
        ok: Boolean,
        denied: Boolean,
    ): JsonObject =
        buildJsonObject {
            put("content", content)
            put("ok", ok)
            put("denied", denied)
        }

    /** Restore a mod a tool call moved to the trash, and mark its entry as restored. */
    fun restore(entryId: Long) {
        // Returns silently when the id is unknown, belongs to a non-tool entry, or names a call
        // that moved nothing to the trash.
        val entry = session.entries.value.firstOrNull { it.id == entryId } as? ToolChatEntry ?: return
        val (instanceId, file) = entry.trashed ?: return
        host.modsService.restoreFromTrash(instanceId, file)
        session.updateTool(entryId) { it.copy(restored = true) }
    }

    private fun installFunction(
        cx: Context,
        lib: ScriptableObject,
        agent: ScriptableObject,
        name: String,
        arity: Int,
        impl: (HostCall) -> Any?,
    ) {
        val function = HostFunction(name, arity, runtime, impl)
        // Gives the host function the library scope's parent and Function prototype, so scripts
        // can use it like an ordinary JavaScript function.
        ScriptRuntime.setFunctionProtoAndParent(function, cx, lib)
        agent.defineProperty(name, function, ScriptableObject.READONLY or ScriptableObject.PERMANENT)
    }
}
