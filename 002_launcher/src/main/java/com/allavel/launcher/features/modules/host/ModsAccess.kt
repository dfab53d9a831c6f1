package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Module access to an instance's mods. Installing resolves a plan first and shows it in the
 * confirmation before anything is downloaded.
 */
class ModsAccess(private val host: ModuleHost) {
    /**
     * A getter, so host.modsService is read again on each use rather than captured once.
     */
    private val mods get() = host.modsService

    fun toJson(m: ModFile): JsonObject = buildJsonObject {
        put("filename", m.filename)
        put("enabled", m.enabled)
        // Absent values are written as explicit JSON null, so every key is always present in the
        // object.
        put("name", m.name?.let(::JsonPrimitive) ?: JsonNull)
        put("version", m.version?.let(::JsonPrimitive) ?: JsonNull)
        put("modrinthProjectId", m.modrinthProjectId?.let(::JsonPrimitive) ?: JsonNull)
        put("modrinthVersionId", m.modrinthVersionId?.let(::JsonPrimitive) ?: JsonNull)
        put("sha512", m.sha512)
    }

    fun list(instanceId: String): JsonArray {
        host.instances.instance(instanceId)
        return JsonArray(mods.list(instanceId).map { toJson(it) })
    }

    fun install(
        runtime: ModuleRuntime,
        instanceId: String,
        project: String,
        versionId: String?,
        withDependencies: Boolean,
    ): JsonObject {
        val instance = host.instances.instance(instanceId)
        host.instances.requireNotRunning(instanceId)
        // The plan is resolved before asking, so the dialog can list exactly what will be
        // installed.
        val plan = runtime.token.await { mods.plan(instance, project, versionId, withDependencies) }
        // Only ask when the plan has something to install.
        if (plan.items.isNotEmpty()) {
            host.confirm(
                runtime = runtime,
                right = "mods.manage",
                reason = UiText.of(HostStrings.installMods, runtime.manifest.name, instance.name),
                detail = plan.items.map(ModsService::planLine),
            )
            // Check again once the user has answered the dialog.
            host.instances.requireNotRunning(instanceId)
        }
        // Executes the same plan that was shown. An empty plan still runs here without a dialog,
        // and skipped entries are reported.
        val installed = runtime.token.await { mods.execute(instance, plan) }
        return buildJsonObject {
            put("installed", JsonArray(installed.map { toJson(it) }))
            put("skipped", ModsService.skippedJson(plan.skipped))
        }
    }

    fun setEnabled(
        runtime: ModuleRuntime,
        instanceId: String,
        filename: String,
        enabled: Boolean,
    ): JsonObject {
        val instance = host.instances.instance(instanceId)
        // Looking up the mod by filename comes before the running check and the dialog.
        val mod = mods.find(instanceId, filename)
        // When the mod is already in the requested state, this returns with no running check and
        // no dialog. Repeating a call is therefore harmless.
        if (mod.enabled == enabled) return toJson(mod)
        // The mod folder must not change while the game is running.
        host.instances.requireNotRunning(instanceId)
        host.confirm(
            runtime = runtime,
            right = "mods.manage",
            reason = UiText.of(
                if (enabled) HostStrings.enableMod else HostStrings.disableMod,
                runtime.manifest.name, mod.name ?: filename, instance.name,
            ),
        )
        // Check again once the user has answered the dialog.
        host.instances.requireNotRunning(instanceId)
        return toJson(mods.setEnabled(instanceId, filename, enabled))
    }

    /**
     * Unlike setEnabled, this always asks, even for a mod that is already disabled.
     */
    fun remove(runtime: ModuleRuntime, instanceId: String, filename: String) {
        val instance = host.instances.instance(instanceId)
        val mod = mods.find(instanceId, filename)
        // The mod folder must not change while the game is running.
        host.instances.requireNotRunning(instanceId)
        host.confirm(
            runtime = runtime,
            right = "mods.manage",
            reason = UiText.of(HostStrings.removeMod, runtime.manifest.name, mod.name ?: filename, instance.name),
        )
        // Check again once the user has answered the dialog.
        host.instances.requireNotRunning(instanceId)
        // The file goes to the instance's trash rather than being deleted.
        mods.moveToTrash(instanceId, filename)
    }
}
