package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIcons
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance

class SharedInstances(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
) {
    /** Fetch the summary and latest version behind a share code, checking its manifest. */
    suspend fun preview(code: String): SharedPreview = auth.authorized { token ->
        val summary = client.summary(token, code)
        // The latest version is requested without If-None-Match, so a null here is treated as
        // impossible and fails with IllegalStateException.
        val version = client.latest(token, code) ?: error("unreachable: no If-None-Match sent")
        checkManifest(version.manifest)
        SharedPreview(summary, version)
    }

    /**
     * Join a shared instance: create a local game instance matching the shared manifest,
     * record its link, then apply the latest shared version into it. Accepts an
     * optional [preview] so an already-loaded summary + manifest can be reused.
     */
    suspend fun join(
        code: String,
        preview: SharedPreview? = null,
        onProgress: (Float) -> Unit = {},
    ): Instance {
        // A passed preview is used as is; its manifest was checked only if it came from preview().
        val p = preview ?: preview(code)
        // Server-side join.
        auth.authorized { token -> client.join(token, code) }
        val manifest = p.version.manifest
        // An unknown loader id falls back to vanilla instead of failing the join.
        val loader = LoaderType.byId(manifest.loader) ?: LoaderType.VANILLA
        // Fall back to the share code for a blank name, and to the "cube" icon for an unknown one.
        val sharedName = p.summary.name.ifBlank { code }
        val sharedIcon = p.summary.icon?.takeIf { it in InstanceIcons.BUILTIN } ?: "cube"

        val instance = instances.create(
            NewInstance(name = sharedName, minecraftVersion = manifest.minecraft, loader = loader,
                loaderVersion = manifest.loaderVersion, iconKey = sharedIcon),
        )
        // Record the link before the copy; live server sync is on when the shared
        // server link resolves to a server.
        save(SharedLink(
            instanceId = instance.id, shareCode = code, role = SharedRole.MEMBER,
            lastAppliedCategories = manifest.categories,
            liveServers = LiveSyncRules.server(p.summary.serverLink) != null,
        ))
        // Apply the latest shared version into the fresh instance.
        try {
            sync(instance.id, SharedRules.SyncMode.MATCH_EXACTLY, p.version, onProgress = onProgress)
        } catch (e: Throwable) {
            // The copy failed: roll back so a half-built instance with a dangling shared link
            // never lingers in the library — forget the link, delete the instance.
            forget(instance.id)
            // A failed delete is swallowed so it cannot replace the original error.
            runCatching { instances.delete(instance.id) }
            // The original failure, cancellation included, reaches the caller after rollback.
            throw e
        }
        // Re-reads the stored instance so the caller sees its state after the sync, not the object
        // returned by create.
        return instances.require(instance.id)
    }

    companion object
}
