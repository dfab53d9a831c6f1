package com.allavel.launcher.features.modules.host

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One completed `/v1/chat` turn. */
data class AiCompletion(
    /** Assistant text for the turn, if any. */
    val content: String?,
    /** Tool calls the model made. */
    val toolCalls: List<AiToolCall>,
    val finishReason: String?,
    val inputTokens: Long,
    val outputTokens: Long,
) {
    /** The assistant message for this turn:
     *  `{role:"assistant", content, tool_calls?}` (content is JSON null when absent). */
    fun messageJson(): JsonObject = buildJsonObject {
        put("role", "assistant")
        // An absent reply is written as an explicit JSON null, so the content key is always
        // present.
        put("content", content?.let(::JsonPrimitive) ?: JsonNull)
        // The tool_calls key is left out entirely when no calls were made.
        if (toolCalls.isNotEmpty()) {
            put("tool_calls", JsonArray(toolCalls.map { it.toJson() }))
        }
    }
}
