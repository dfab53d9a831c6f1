package com.allavel.launcher.features.aiassist.change

import kotlinx.serialization.json.JsonObject

/**
 * The result of one tool call: the human-readable [text], the optional [structured] payload, and [isError].
 */
data class McpResult(val text: String, val structured: JsonObject?, val isError: Boolean)
