package com.allavel.launcher.features.aiassist

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.modules.host.AiCompletion
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Builds `/v1/chat` request bodies for the AI Assist features and reads their tool answers. */
object AiRequests {
    /** The language's English name, for the prompt. */
    fun languageName(language: Language): String = language.englishName

    /** A function tool: `{type:"function", function:{name, description, parameters}}`. */
    fun tool(name: String, description: String, inputSchema: JsonObject): JsonObject = buildJsonObject {
        put("type", "function")
        put("function", buildJsonObject {
            put("name", name)
            put("description", description)
            put("parameters", inputSchema)
        })
    }

    /** A system prompt and one user message; with a [tool], the model is asked to call it. */
    fun body(
        system: String,
        user: String,
        tool: JsonObject?,
        maxTokens: Int,
        temperature: Double? = null,
    ): JsonObject = buildJsonObject {
        put("messages", buildJsonArray {
            add(buildJsonObject { put("role", "system"); put("content", system) })
            add(buildJsonObject { put("role", "user"); put("content", user) })
        })
        if (tool != null) {
            put("tools", buildJsonArray { add(tool) })
            put("tool_choice", buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject { put("name", (tool["function"] as JsonObject)["name"]!!) })
            })
        }
        put("max_tokens", maxTokens)
        if (temperature != null) put("temperature", temperature)
    }

    /**
     * The arguments of the call to tool [name] as an object; a reply without that call, or with
     * arguments that are not a JSON object, is a bad answer.
     */
    fun structured(completion: AiCompletion, name: String): JsonObject {
        val call = completion.toolCalls.firstOrNull { it.name == name }
            ?: throw AiAssistException(UiText.of(AiAssistStrings.badAnswer))
        return runCatching { launcherJson.parseToJsonElement(call.arguments) }.getOrNull() as? JsonObject
            ?: throw AiAssistException(UiText.of(AiAssistStrings.badAnswer))
    }

    /** A string field, or null when absent or not a string. */
    fun str(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** An array field, or an empty array. */
    fun arr(obj: JsonObject?, key: String): JsonArray = obj?.get(key) as? JsonArray ?: JsonArray(emptyList<JsonElement>())
}
