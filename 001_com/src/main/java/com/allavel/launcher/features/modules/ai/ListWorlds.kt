/*
 * Reports each world folder in an instance's game directory as a JSON object, with metadata read
 * through WorldInfo.read. A folder that fails to read yields an object with its folder name and an
 * error instead, so the rest of the list is still returned.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.IsoTime
import com.allavel.launcher.game.world.WorldInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** List the instance's worlds with the metadata read from each world folder. */
internal suspend fun AgentTools.listWorlds(args: JsonObject, context: ToolContext): JsonElement {
    val inst = instance(args.req("instance"))
    return JsonArray(
        WorldInfo.worldDirs(services.instances.gameDir(inst.id)).map { dir ->
            runCatching {
                WorldInfo.read(dir, false)
            }.fold(
                onSuccess = { w ->
                    buildJsonObject {
                        put("world", w.folder)
                        put("name", w.name)
                        put("game_mode", w.gameMode)
                        put("hardcore", w.hardcore)
                        // A missing version or last-played time is written as an explicit JSON
                        // null, so every successful entry carries the same keys.
                        put("version", w.version?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("last_played",
                            w.lastPlayed?.let { JsonPrimitive(IsoTime.format(it)) } ?: JsonNull)
                    }
                },
                onFailure = { e ->
                    buildJsonObject {
                        put("world", dir.fileName.toString())
                        // Uses a fixed text when the exception carries no message.
                        put("error", e.message ?: "unreadable level.dat")
                    }
                },
            )
        },
    )
}
