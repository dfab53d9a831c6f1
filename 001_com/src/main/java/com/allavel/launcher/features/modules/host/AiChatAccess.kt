package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.optionalObject
import com.allavel.launcher.features.modules.runtime.utf8Length
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Non-streaming chat access: validates and prunes the request, sends it
 * through [AiClient] and returns `{ message, usage }`.
 */
class AiChatAccess(private val client: AiClient) {

    /**
     * The body is validated and pruned before the client is reached, so a malformed request throws
     * a HostError without any AI call being made.
     */
    fun chat(runtime: ModuleRuntime, request: JsonElement): JsonObject {
        val body = buildBody(request)
        // The client call runs inside runtime.token.await, and the token counts from the
        // completion are copied unchanged into the usage object.
        val completion = runtime.token.await { client.chat(body) }
        return buildJsonObject {
            put("message", completion.messageJson())
            put("usage", buildJsonObject {
                put("input_tokens", completion.inputTokens)
                put("output_tokens", completion.outputTokens)
            })
        }
    }

    companion object {
        const val MAX_REQUEST = 1_048_576L
        /**
         * Accepts 1 to 64 ASCII letters, digits, underscores or hyphens: "get_weather" matches,
         * while "get weather" fails because of the space and a 65-character name fails on length.
         */
        private val NAME_RE = Regex("^[a-zA-Z0-9_-]{1,64}$")

        /**
         * Validates [request] and builds the pruned request body.
         * [allowStreamOptions] is accepted but does not change the result.
         */
        fun buildBody(request: JsonElement, allowStreamOptions: Boolean = false): JsonObject {
            val r = optionalObject(request, "request")
                ?: throw HostError.invalid("request", "is required")
            // The non-null assertion relies on required = true making a missing array throw rather
            // than return null.
            val messages = r.array("messages", required = true)!!
            // Both ends are inclusive, so 1 and 200 messages pass, while 0 or 201 messages are
            // rejected.
            if (messages.isEmpty() || messages.size > 200) {
                throw HostError.invalid("request.messages", "must have 1 to 200 messages")
            }
            // tool_call_id must echo the id of a tool call from an earlier
            // assistant message.
            val toolCallIds = mutableSetOf<String>()
            // Messages are handled in order and share one set, so a tool message can only refer to
            // ids from assistant messages before it; a tool reply placed ahead of its call is
            // rejected.
            val cleanMessages = messages.mapIndexed { i, m ->
                message(m, "request.messages[$i]", toolCallIds)
            }
            val tools = r.array("tools", max = 64)
            // One set is shared across all tools, so a name is unique within the whole request.
            val names = mutableSetOf<String>()
            val cleanTools = tools?.mapIndexed { i, t ->
                tool(t, "request.tools[$i]", names)
            }
            val temperature = r.number("temperature", min = 0.0, max = 2.0)
            r.done()
            val body = buildJsonObject {
                put("messages", JsonArray(cleanMessages))
                // An empty tools array is left out of the body instead of being sent as [].
                if (cleanTools != null && cleanTools.isNotEmpty()) put("tools", JsonArray(cleanTools))
                if (temperature != null) put("temperature", temperature)
            }
            // The limit applies to the rebuilt body in UTF-8 bytes, so a character such as "é"
            // counts as two bytes.
            if (body.toString().utf8Length() > MAX_REQUEST) {
                throw HostError("too_large",
                    "The AI request is larger than 1 MiB",
                    HostError.detailsOf("path" to "request", "limit" to MAX_REQUEST))
            }
            return body
        }

        private fun message(el: JsonElement, path: String, toolCallIds: MutableSet<String>): JsonObject {
            val m = optionalObject(el, path) ?: throw HostError.invalid(path, "must be an object")
            val role = m.enum("role", listOf("system", "user", "assistant", "tool"), required = true)!!
            // The key must be present even when its value is null, which is why it is checked with
            // has() before content is read with allowNull.
            if (!m.has("content")) throw HostError.invalid("$path.content", "is required")
            val toolCalls = m.array("tool_calls")
            if (toolCalls != null && role != "assistant") {
                throw HostError.invalid("$path.tool_calls", "is only allowed on assistant messages")
            }
            val content = m.string("content", allowNull = true)
            // A null content passes only for an assistant message with at least one tool call, so
            // an assistant message with null content and tool_calls [] is rejected.
            if (content == null && (role != "assistant" || toolCalls.isNullOrEmpty())) {
                throw HostError.invalid("$path.content", "may be null only for assistant messages with tool_calls")
            }
            // The field is read for every role with a length of 1 to 200, and the role then
            // decides whether it is required or forbidden.
            val toolCallId = m.string("tool_call_id", min = 1, max = 200)
            if (role == "tool") {
                toolCallId ?: throw HostError.invalid("$path.tool_call_id", "is required for tool messages")
                if (toolCallId !in toolCallIds) {
                    throw HostError.invalid("$path.tool_call_id", "does not match a preceding tool call")
                }
            } else if (toolCallId != null) {
                throw HostError.invalid("$path.tool_call_id", "is only allowed on tool messages")
            }
            val cleanCalls = toolCalls?.mapIndexed { i, el2 ->
                val tp = "$path.tool_calls[$i]"
                val tc = optionalObject(el2, tp) ?: throw HostError.invalid(tp, "must be an object")
                val id = tc.string("id", required = true, 1, 200)!!
                // The result is discarded because only "function" can pass, and the output object
                // is rebuilt by AiToolCall.
                tc.enum("type", listOf("function"), required = true)
                val f = tc.obj("function", required = true)!!
                val name = f.string("name", required = true)!!
                if (!NAME_RE.matches(name)) {
                    throw HostError.invalid("$tp.function.name", "must match ^[a-zA-Z0-9_-]{1,64}$")
                }
                val args = f.string("arguments", required = true)!!
                f.done(); tc.done()
                // The id is recorded only after the call has fully validated, so a later tool
                // message cannot match a rejected call.
                toolCallIds.add(id)
                AiToolCall(id, name, args).toJson()
            }
            m.done()
            return buildJsonObject {
                put("role", role)
                // A null content is written as an explicit JSON null, so the key is kept rather
                // than dropped.
                put("content", content?.let(::JsonPrimitive) ?: JsonNull)
                if (toolCallId != null) put("tool_call_id", toolCallId)
                if (cleanCalls != null) put("tool_calls", JsonArray(cleanCalls))
            }
        }

        private fun tool(el: JsonElement, path: String, names: MutableSet<String>): JsonObject {
            val t = optionalObject(el, path) ?: throw HostError.invalid(path, "must be an object")
            t.enum("type", listOf("function"), required = true)
            val f = t.obj("function", required = true)!!
            val name = f.string("name", required = true)!!
            if (!NAME_RE.matches(name)) {
                throw HostError.invalid("$path.function.name", "must match ^[a-zA-Z0-9_-]{1,64}$")
            }
            // add returns false when the name is already in the set, so a second tool named
            // "search" fails here.
            if (!names.add(name)) {
                throw HostError.invalid("$path.function.name", "duplicate tool name \"$name\"")
            }
            val description = f.string("description", max = 4096)
            val parameters = f.obj("parameters")
            f.done(); t.done()
            return buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", name)
                    if (description != null) put("description", description)
                    // When parameters is absent, an empty object schema
                    // {"type":"object","properties":{}} is sent in its place.
                    put("parameters", parameters?.obj
                        ?: buildJsonObject { put("type", "object"); put("properties", JsonObject(emptyMap())) })
                })
            }
        }
    }
}
