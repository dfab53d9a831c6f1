/*
 * Answers a tool call with metadata for one world folder of an instance. The instance and world
 * arguments locate the folder through the instance's sandbox, WorldInfo.read parses it, and its
 * fields are copied into a flat JSON object whose seed is replaced by a notice unless the caller
 * opts in.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.IsoTime
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.game.world.WorldInfo
import java.io.IOException
import java.nio.file.Files
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reports a world's name, game mode, hardcore flag, difficulty, version, data version,
 * last-played time, cheats flag and folder size. The **world seed is withheld unless
 * `include_seed=true` is passed**.
 */
internal class WorldInfoHandler(private val tools: AgentTools) : ToolHandler {
    override suspend fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val instance = tools.instance(with(tools) { args.req("instance") })
        val folder = with(tools) { args.req("world") }
        // The world argument is placed into the path as given, under saves/ of the instance
        // sandbox.
        val worldDir = tools.sandbox(instance).existing("saves/$folder")
        // A missing path and a path that is not a directory both report not_found.
        if (!Files.isDirectory(worldDir)) {
            throw HostError("not_found", "No world folder named $folder")
        }
        val info = try {
            WorldInfo.read(worldDir, true)
        } catch (e: IOException) {
            // Only IOException becomes io_error; other exceptions from reading pass through
            // unchanged.
            throw HostError("io_error", "level.dat could not be read: ${e.message}")
        }
        return buildJsonObject {
            put("world", info.folder)
            put("name", info.name)
            put("game_mode", info.gameMode)
            put("hardcore", info.hardcore)
            put("difficulty", info.difficulty)
            put("version", info.version)
            put("data_version", info.dataVersion)
            // A world with no last-played time yields JSON null here.
            put("last_played", info.lastPlayed?.let { IsoTime.format(it) })
            put("cheats_allowed", info.allowCommands)
            // A missing size is reported as 0.
            put("size_bytes", info.sizeBytes ?: 0L)
            // Only an explicit true reveals the seed; false or an absent flag take the placeholder
            // branch, and the seed key is written either way.
            if (with(tools) { args.b("include_seed") } == true) {
                put("seed", info.seed?.toString())
            } else {
                put(
                    "seed",
                    "hidden (call again with include_seed=true only if the user asks for the seed)",
                )
            }
        }
    }
}
