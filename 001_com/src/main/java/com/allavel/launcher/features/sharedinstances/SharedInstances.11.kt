package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceManager
import org.slf4j.Logger

class SharedInstances(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
    private val content: () -> InstanceContent?,
    private val files: SharedFiles,
    private val onApplied: (instanceId: String, oldVersion: Int?, previous: SharedManifest?,
        version: Int, manifest: SharedManifest) -> Unit = { _, _, _, _, _ -> },
    private val log: Logger,
) {

    companion object

    /**
     * Brings the instance to [version] of the shared [manifest]. [reviewed] is a plan the player
     * already looked over; without one a fresh plan is made.
     */
    private suspend fun applyVersion(
        instanceId: String,
        link: SharedLink,
        version: Int,
        changelog: String,
        manifest: SharedManifest,
        mode: SharedRules.SyncMode,
        onProgress: (Float) -> Unit,
        reviewed: SharedRules.SyncPlan? = null,
    ): SyncResult {
        // Checked before any plan is made or any file written.
        checkManifest(manifest)
        val plan = reviewed ?: plan(instanceId, manifest, mode)
        val instance = instances.require(instanceId)
        val known = auth.authorized { token ->
            files.apply(
                instances.gameDir(instanceId),
                plan,
                "${instance.name} v$version",
                { path, target -> client.download(token, link.code, path, target) },
                onProgress,
                // Folders of both the new and the currently applied version are in scope.
                manifest.folders + (link.current?.manifest?.folders ?: emptyList()),
            )
        }
        content()?.rememberAll(known)

        // An unknown loader id falls back to vanilla.
        val loader = LoaderType.byId(manifest.loader) ?: LoaderType.VANILLA
        // For vanilla the loader version is ignored, so a differing value there never triggers a
        // version change.
        val gameChanged = instance.minecraftVersion != manifest.minecraft ||
            instance.loader != loader ||
            (loader != LoaderType.VANILLA && instance.loaderVersion != manifest.loaderVersion)
        if (gameChanged) {
            instances.changeVersion(instanceId, manifest.minecraft, loader, manifest.loaderVersion)
        }
        log.info(
            "Synced {} to {} v{} ({}): {} written, {} to trash",
            instanceId, link.code, version, mode, plan.write.size, plan.remove.size,
        )
        // A failing hook is only logged, so a sync whose files are already written still returns
        // its result. The hook gets link.current, the version applied before this sync.
        runCatching {
            onApplied(instanceId, link.current?.version, link.current?.manifest, version, manifest)
        }.onFailure { log.warn("After-sync hook failed for {}", instanceId, it) }
        return SyncResult(version, plan.write.size, plan.remove.size, plan.keptExtras.size, gameChanged)
    }

    suspend fun membership(instanceId: String): SharedMembership {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        return auth.authorized { client.membership(it, link.code) }.also { m ->
            if (m.betaTester != link.beta) {
                // The link is read again after the request, so the copy starts from what is stored
                // now rather than from the link read before the call.
                save(requireLink(instanceId).copy(beta = m.betaTester))
            }
        }
    }

    suspend fun setBetaTester(instanceId: String, beta: Boolean): SharedStatus {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        auth.authorized { client.setBeta(it, link.code, beta) }
        // Saved only after the server accepted the change; if the call throws, the local flag
        // stays as it was.
        save(requireLink(instanceId).copy(beta = beta))
        return check(instanceId, true)
    }
}
