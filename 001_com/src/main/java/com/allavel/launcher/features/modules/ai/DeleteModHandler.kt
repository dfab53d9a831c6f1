/*
 * Moves one mod file of a stopped instance into the trash after the user approves, and reports it
 * as restorable. The instance and mod are resolved through AgentTools from the required arguments,
 * and the new trash entry is passed to the ToolContext.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Deletes a mod reversibly: the file goes to the trash. */
internal class DeleteModHandler(private val tools: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val instance = tools.instance(with(tools) { args.req("instance") })
        tools.requireNotRunning(instance)

        val mod = tools.mods.find(instance.id, with(tools) { args.req("filename") })

        ctx.approve(
            UiText.of(AgentToolStrings.delete, instance.name, mod.name ?: mod.filename),
            listOf(UiText.of(AgentToolStrings.detailFile, mod.filename)),
        )
        // Checked again because the instance could have been started while approval was pending.
        tools.requireNotRunning(instance)

        val trashedEntry = tools.mods.moveToTrash(instance.id, mod.filename)
        ctx.onTrashed(instance.id, trashedEntry)

        return buildJsonObject {
            put("status", "moved_to_trash")
            put("filename", mod.filename)
            put("restorable", true)
        }
    }
}
