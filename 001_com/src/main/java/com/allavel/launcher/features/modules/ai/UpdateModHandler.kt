/*
 * Updates one Modrinth-tracked mod of a stopped instance to the newest version Modrinth reports
 * for the instance's loaders and Minecraft version. It refreshes mod identification and looks up
 * an update by the file's SHA-1. If the installed file already matches, it returns up_to_date
 * without asking. Otherwise it builds an install plan with dependencies, shows the plan's lines
 * for approval, checks again that the instance is stopped, and executes the plan. Failures surface
 * as HostError codes.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.UpdateMapping
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Updates a mod to its latest compatible Modrinth version, asking for approval only when an update is ready. */
internal class UpdateModHandler(private val tools: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val instance = tools.instance(with(tools) { args.req("instance") })
        tools.requireNotRunning(instance)

        val mod = tools.mods.find(instance.id, with(tools) { args.req("filename") })
        // Re-identify the instance's mods so the file's hash and Modrinth data are current.
        tools.mods.identify(instance.id)
        // Looked up again after identify, so the project id, SHA-1 and version fields come from
        // the refreshed data and not from the first lookup.
        val known = tools.mods.find(instance.id, mod.filename)
        val projectId = known.modrinthProjectId
            ?: throw HostError(
                "not_found",
                "${mod.filename} is not a known Modrinth file, so it cannot be updated " +
                    "automatically. Search Modrinth and use install_mod instead.",
            )

        // Built once and reused when the hash is missing, when Modrinth returns no update, and
        // when planning finds no compatible version, so all three cases report the same message.
        val noVersion = HostError(
            "no_compatible_version",
            "No version for Minecraft ${instance.minecraftVersion} with ${instance.loader.displayName}",
        )
        val current = known.sha1
        if (current == null) throw noVersion

        val update = tools.modrinth.latestVersionsByHashes(
            sha1s = listOf(current),
            loaders = UpdateMapping.loadersFor(ContentKind.MODS, instance),
            gameVersions = listOf(instance.minecraftVersion),
        )[current] ?: throw noVersion

        // Either check is enough: a matching version id, or any file of the found version with the
        // same SHA-1 ignoring case, means the installed file already is that version.
        val upToDate = update.id == known.modrinthVersionId ||
            update.files.any { it.hashes.sha1.equals(current, ignoreCase = true) }
        if (upToDate) {
            return buildJsonObject {
                put("status", "up_to_date")
                put("version", known.modrinthVersionNumber ?: known.version ?: known.filename)
            }
        }

        val plan = try {
            tools.mods.plan(instance, projectId, update.id, withDependencies = true)
        } catch (e: HostError) {
            // Other planning errors pass through unchanged, and only no_compatible_version is
            // replaced with the instance-specific message.
            if (e.code != "no_compatible_version") throw e
            // An update exists, yet none will move this instance forward.
            throw noVersion
        }

        ctx.approve(
            UiText.of(AgentToolStrings.update, instance.name, mod.name ?: mod.filename),
            tools.planLines(plan),
        )
        tools.requireNotRunning(instance)
        val installed = tools.mods.execute(instance, plan)

        return buildJsonObject {
            put("status", "updated")
            put("from", known.version ?: known.filename)
            put("installed", JsonArray(installed.map(tools::modJson)))
        }
    }
}
