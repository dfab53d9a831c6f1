package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * One tool Enzica can use.
 *
 * The [parameters] schema is plain JSON Schema for a function tool. [run] returns the
 * [JsonElement] fed back to the model as that call's output.
 */
class AgentTool(
    val name: String,
    val description: String,
    val parametersSchema: JsonObject,
    /** Whether running this tool changes anything. */
    val destructive: Boolean,
    /** A localized, human line describing this call. */
    val approvalLabel: (JsonObject) -> UiText,
    val run: suspend (args: JsonObject, ctx: ToolContext) -> JsonElement,
) {
    /** The function tool definition, with name, description and parameters nested under "function". */
    fun definition(): JsonObject = buildJsonObject {
        // "type" is always "function"; name, description and parameters are read from the nested
        // "function" object.
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("description", description)
            // The schema is placed as a JSON object, not as serialized text, so the schema must
            // already be valid JSON Schema.
            put("parameters", parametersSchema)
        }
    }
}
