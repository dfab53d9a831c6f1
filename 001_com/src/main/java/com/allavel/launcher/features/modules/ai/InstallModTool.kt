/*
 * Plans a mod install for a named instance, asks the user to approve that plan, then carries it
 * out and reports what was installed and skipped. The instance is resolved and checked to be not
 * running first. The plan comes from tools.mods.plan, and required dependencies are included
 * unless with_dependencies is false. An empty plan returns at once, without asking for approval.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Plans and installs a Modrinth mod into an instance (optionally with required dependencies). Approval-gated. */
internal class InstallModTool(private val tools: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val instance = tools.instance(with(tools) { args.req("instance") })
        tools.requireNotRunning(instance)
        // The optional version_id is passed through as given, and with_dependencies defaults to
        // true when the argument is absent.
        val plan = tools.mods.plan(
            instance,
            with(tools) { args.req("project") },
            with(tools) { args.s("version_id") },
            with(tools) { args.b("with_dependencies") } ?: true,
        )
        if (plan.items.isEmpty()) {
            return buildJsonObject {
                put("installed", JsonArray(emptyList()))
                put("skipped", tools.skippedJson(plan.skipped))
                put("message", "Nothing to install.")
            }
        }
        // The approval prompt names the instance and the raw project argument, and lists each
        // planned line from planLines.
        ctx.approve(UiText.of(AgentToolStrings.install, instance.name, with(tools) { args.req("project") }), tools.planLines(plan))
        // The not-running check is repeated after approval and just before files change, so an
        // instance started during the wait is caught.
        tools.requireNotRunning(instance)
        val installed = tools.mods.execute(instance, plan)
        return buildJsonObject {
            put("installed", JsonArray(installed.map(tools::modJson)))
            put("skipped", tools.skippedJson(plan.skipped))
        }
    }
}
