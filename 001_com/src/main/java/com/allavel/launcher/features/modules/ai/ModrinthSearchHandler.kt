/*
 * Runs a Modrinth project search for a tool call and cuts the response down to a compact JSON
 * object. Arguments become a SearchQuery, each hit is mapped to a small object, and the list is
 * wrapped together with the reported total.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.discover.modrinth.search
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- Modrinth -------------------------------------------------------------

internal class ModrinthSearchHandler(private val tools: AgentTools) : ToolHandler {
    override suspend fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val client = tools.modrinth
        // A missing type falls back to ProjectType.MOD, and an absent game_version or loader
        // leaves that filter set empty, so the search is not narrowed by it.
        val query = SearchQuery(
            query = with(tools) { args.req("query") },
            type = with(tools) { args.s("type") }?.let { ProjectType.fromApi(it) } ?: ProjectType.MOD,
            gameVersions = setOfNotNull(with(tools) { args.s("game_version") }),
            // Unknown loader names are dropped rather than sent as a filter.
            loaders = setOfNotNull(
                with(tools) { args.s("loader") }?.takeIf { it in AgentTools.LOADERS },
            ),
            limit = with(tools) { args.i("limit", 10, 1, 20) },
        )
        val result = client.search(query)
        val hits = result.hits.map { hit ->
            buildJsonObject {
                put("project_id", hit.projectId)
                // A null slug is sent as an empty string so the key is always present; author is
                // handled the same way.
                put("slug", hit.slug ?: "")
                put("title", hit.title)
                // Descriptions are cut to their first 300 characters to keep each hit short.
                put("description", hit.description.take(300))
                put("type", hit.projectType)
                put("downloads", hit.downloads)
                put("author", hit.author ?: "")
                put("categories", JsonArray(hit.categories.map { JsonPrimitive(it) }))
            }
        }
        return buildJsonObject {
            // The total comes from result.totalHits rather than hits.size, so it can differ from
            // the number of entries in hits.
            put("total", result.totalHits)
            put("hits", JsonArray(hits))
        }
    }
}
