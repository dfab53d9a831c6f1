/*
 * Builds the JSON answer about one instance, named by the required "instance" argument: the shared
 * summary fields come first, then settings with global defaults filled in, playtime, world count
 * and mods.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.world.WorldInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A full overview of one instance: its summary, memory and JVM settings, custom Java, playtime,
 * world count and mods.
 */
internal class InstanceInfoTool(private val t: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val inst = t.instance(with(t) { args.req("instance") })
        return buildJsonObject {
            t.instanceSummary(inst).forEach { (k, v) -> put(k, v) }
            // A null per-instance memory limit falls back to the current global default, and the
            // next line does the same for a blank JVM argument string.
            put("max_memory_mb", inst.settings.maxMemoryMb ?: t.services.settings.current.defaultMaxMemoryMb)
            put("jvm_args", inst.settings.jvmArgs.ifBlank { t.services.settings.current.defaultJvmArgs })
            put("custom_java", inst.settings.javaPath)
            // Seconds become fractional hours, e.g. 5400 seconds gives 1.5.
            put("playtime_hours", inst.playtimeSeconds / 3600.0)
            put("worlds", WorldInfo.worldDirs(t.services.instances.gameDir(inst.id)).size)
            // Vanilla instances report an empty array without querying mods; other loaders map
            // each listed mod through modJson.
            put(
                "mods",
                if (inst.loader == LoaderType.VANILLA) JsonArray(emptyList())
                else JsonArray(t.mods.list(inst.id).map { t.modJson(it) }),
            )
        }
    }
}
