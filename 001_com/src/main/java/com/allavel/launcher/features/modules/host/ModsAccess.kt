package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The host-mediated mod methods behind `mods.read` / `mods.manage`. Reads go through [ModsService]
 * scoped to the instance; enabling, disabling and removing always ask the user first, and installing
 * goes through the [ModsService.plan] → confirm → [ModsService.execute] flow so the user sees exactly
 * what will be downloaded.
 */
class ModsAccess(
    private val host: ModuleHost,
) {
    /**
     * Read from the host on every access rather than cached here.
     */
    private val mods: ModsService get() = host.modsService

    /** Lists the mods in [instanceId]'s mods folder. */
    fun list(instanceId: String): JsonArray {
        // Looked up only for its effect before listing; the returned instance is discarded.
        host.instances.instance(instanceId)
        return JsonArray(mods.list(instanceId).map(::toJson))
    }

    /**
     * Plans the install of [project] (and, if [withDependencies], its dependencies) for the instance,
     * shows the user a consent prompt listing what will be downloaded when the plan isn't empty, and
     * only then installs it.
     */
    fun install(
        runtime: ModuleRuntime,
        instanceId: String,
        project: String,
        versionId: String?,
        withDependencies: Boolean,
    ): JsonObject {
        val instance = host.instances.instance(instanceId)
        // Checked before planning so no planning work happens for a running instance.
        host.instances.requireNotRunning(instanceId)
        // Plan under the runtime's token, then confirm the user agrees to exactly what will land
        // in their folder before any download starts.
        val plan = runtime.token.await { mods.plan(instance, project, versionId, withDependencies) }
        // An empty plan skips the prompt, but execute still runs and skipped items are still
        // reported.
        if (plan.items.isNotEmpty()) {
            host.confirm(
                runtime,
                "mods.manage",
                UiText.of(HostStrings.installMods, runtime.manifest.name, instance.name),
                plan.items.map(ModsService::planLine),
            )
            // Checked again after the prompt, since the instance may have been started while the
            // user decided.
            host.instances.requireNotRunning(instanceId)
        }
        val installed = runtime.token.await { mods.execute(instance, plan) }
        return buildJsonObject {
            put("installed", JsonArray(installed.map { toJson(it) }))
            // Skipped items come from the plan, not from execute.
            put("skipped", ModsService.skippedJson(plan.skipped))
        }
    }

    /** Enables/disables an installed mod, via a consent prompt. A no-op if it's already in that state. */
    fun setEnabled(runtime: ModuleRuntime, instanceId: String, filename: String, enabled: Boolean): JsonObject {
        val instance = host.instances.instance(instanceId)
        val mod = mods.find(instanceId, filename)
        // Already in the requested state: returns the current entry with no prompt and no running
        // check.
        if (mod.enabled == enabled) return toJson(mod)
        host.instances.requireNotRunning(instanceId)
        host.confirm(
            runtime,
            "mods.manage",
            UiText.of(
                if (enabled) HostStrings.enableMod else HostStrings.disableMod,
                runtime.manifest.name, mod.name ?: filename, instance.name,
            ),
        )
        // Re-checked because time passes while the consent prompt is open.
        host.instances.requireNotRunning(instanceId)
        return toJson(mods.setEnabled(instanceId, filename, enabled))
    }

    /** Moves an installed mod to the trash, via a consent prompt. */
    fun remove(runtime: ModuleRuntime, instanceId: String, filename: String) {
        val instance = host.instances.instance(instanceId)
        val mod = mods.find(instanceId, filename)
        host.instances.requireNotRunning(instanceId)
        host.confirm(
            runtime,
            "mods.manage",
            UiText.of(HostStrings.removeMod, runtime.manifest.name, mod.name ?: filename, instance.name),
        )
        // Re-checked after consent; the file is moved to the trash only if the instance still
        // isn't running.
        host.instances.requireNotRunning(instanceId)
        mods.moveToTrash(instanceId, filename)
    }

    /**
     * Nullable fields are written as JSON null rather than omitted.
     */
    fun toJson(m: ModFile): JsonObject = buildJsonObject {
        put("filename", m.filename)
        put("enabled", m.enabled)
        put("name", m.name)
        put("version", m.version)
        put("modrinthProjectId", m.modrinthProjectId)
        put("modrinthVersionId", m.modrinthVersionId)
        put("sha512", m.sha512)
    }
}
