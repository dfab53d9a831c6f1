package com.allavel.launcher.features.aiassist.change

import kotlinx.serialization.json.JsonObject

/** The tools of an MCP server: listing them and calling one. */
interface McpTools {
    suspend fun list(): List<McpTool>

    suspend fun call(name: String, arguments: JsonObject): McpResult
}

/** One tool the MCP server offers, with the JSON schema of its arguments. */
data class McpTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
