/*
 * Looks up a Modrinth project and returns its versions, newest first, as compact JSON for an
 * agent. An unknown project raises a not_found HostError. Otherwise the optional loader and
 * game_version filters go to the versions query. Results are then sorted and trimmed locally
 * before each version is mapped to a fixed set of fields.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.runtime.HostError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Lists a Modrinth project's versions, newest first, optionally filtered by loader and game version. */
internal class ProjectVersionsTool(private val tools: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        // A missing project becomes HostError("not_found"), and the message echoes the raw project
        // argument.
        val project = tools.modrinth.projectOrNull(with(tools) { args.req("project") })
            ?: throw HostError("not_found", "Modrinth project ${with(tools) { args.req("project") }} does not exist")
        val versions = tools.modrinth.versions(
            project.id,
            listOfNotNull(with(tools) { args.s("loader") }),
            listOfNotNull(with(tools) { args.s("game_version") }),
        )
            .sortedByDescending { it.datePublished }
            .take(with(tools) { args.i("limit", 10, 1, 30) })
        return buildJsonObject {
            put("project_id", project.id)
            put("title", project.title)
            put("versions", JsonArray(versions.map { v ->
                buildJsonObject {
                    put("version_id", v.id)
                    put("version_number", v.versionNumber)
                    put("name", v.name)
                    put("type", v.versionType)
                    // Only the last 12 game versions are kept, so a version listing 20 game
                    // versions reports entries 9 through 20.
                    put("game_versions", JsonArray(v.gameVersions.takeLast(12).map { JsonPrimitive(it) }))
                    put("loaders", JsonArray(v.loaders.map { JsonPrimitive(it) }))
                    put("published", v.datePublished)
                    // Only dependencies of type "required" are kept, and any without a projectId
                    // are dropped.
                    put("required_dependencies", JsonArray(
                        v.dependencies.filter { it.dependencyType == "required" }.mapNotNull { it.projectId }.map { JsonPrimitive(it) },
                    ))
                }
            }))
        }
    }
}
