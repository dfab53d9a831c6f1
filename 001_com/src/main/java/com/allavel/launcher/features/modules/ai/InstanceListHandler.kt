/*
 * Answers a tool call with a JSON array holding one summary per instance, built by
 * AgentTools.instanceSummary and ordered by name; the call's arguments and context are not read.
 */
package com.allavel.launcher.features.modules.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Every instance, sorted, as a summary. */
internal class InstanceListHandler(private val tools: AgentTools) : ToolHandler {
    override suspend fun invoke(args: JsonObject, ctx: ToolContext): JsonElement =
        JsonArray(
            tools.services.instances.instances
                .sortedBy { it.name }
                .map(tools::instanceSummary),
        )
}
