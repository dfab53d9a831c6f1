package com.allavel.launcher.features.modules.ai

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The body of one agent tool: runs a call with its arguments and returns the JSON for the model. */
internal interface ToolHandler {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement
}
