package com.allavel.launcher.features.modules.ai

import kotlinx.serialization.json.JsonObject

/**
 * Hands the call to tools.execute and returns its pair unchanged.
 */
internal suspend fun AllavelAiExtension.runToolBody(
    tool: AgentTool,
    args: JsonObject,
    ctx: ToolContext,
): Pair<String, Boolean> = tools.execute(tool, args, ctx)
