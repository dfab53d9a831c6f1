package com.allavel.launcher.features.modules.host

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** One tool call the model made: its id, the tool's name and the JSON text of its arguments. */
data class AiToolCall(val id: String, val name: String, val arguments: String) {
    /** The OpenAI-shaped `{id, type:"function", function:{name, arguments}}` object. */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("arguments", arguments)
        }
    }
}
