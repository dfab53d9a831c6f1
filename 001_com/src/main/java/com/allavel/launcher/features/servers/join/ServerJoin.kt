/*
 * Connects the player to a game server through an existing or newly built instance. joinBest
 * fetches the version manifest, lets the planning rules rank the installed instances, and joins
 * the top one. createAndJoin builds an instance first and then takes the same join path. A join
 * asks live sync for consent, records the server in that instance's server list, and only then
 * launches with a multiplayer quick-play target.
 */
package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.sharedinstances.liveSync
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.ShellController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Server joining against the real launcher. Pure decisions live in [JoinRules]; this class does
 * the I/O: reads the instance store + version manifest, writes the instance-local `servers.dat`,
 * honors the live-sync handshake, creates instances, and launches.
 */
class ServerJoin(private val services: AppServices) {

    suspend fun manifestVersions(): ManifestVersions {
        // filter and map keep the manifest's order, so releases is an ordered subset of all, which
        // lists every id.
        val manifest = services.versionManifest.get()
        return ManifestVersions(
            releases = manifest.versions.filter { it.isRelease }.map { it.id },
            all = manifest.versions.map { it.id },
        )
    }

    fun plan(requirement: JoinRequirement.Game, manifest: ManifestVersions?): JoinPlan {
        // Reads a snapshot of the current instance list, so instances created after this call are
        // not considered.
        val instances = services.instances.state.value.instances
        // A null manifest becomes empty version lists rather than an error, so planning still runs
        // on the installed instances alone.
        return JoinRules.plan(
            requirement = requirement,
            instances = instances,
            manifestOrder = manifest?.all ?: emptyList(),
            releases = manifest?.releases ?: emptyList(),
        )
    }

    suspend fun addToServerList(
        instanceId: String, name: String, address: ServerAddress,
    ): ServersDat.AddResult = withContext(Dispatchers.IO) {
        // The list lives in the instance's own game directory, so each instance keeps a separate
        // set of servers.
        val file = services.instances.gameDir(instanceId).resolve("servers.dat")
        ServersDat.add(file, name, address.toString())
    }

    suspend fun join(
        shell: ShellController, instance: Instance, name: String, address: ServerAddress,
    ) {
        val liveSync = services.liveSync
        // Returning here means a declined confirmation leaves servers.dat unchanged and nothing
        // launches.
        if (!liveSync.confirmJoin(instance, address)) return // declined — not a failure
        // The server is written before play is called, so the entry is already on disk when the
        // game starts.
        addToServerList(instance.id, name, address)
        // The shell call runs on the main dispatcher, while the file write above ran on IO.
        withContext(Dispatchers.Main) {
            shell.play(
                instanceId = instance.id,
                quickPlay = QuickPlay.Multiplayer(address.host, address.port),
            )
        }
    }

    suspend fun createInstance(target: JoinTarget, version: String): Instance =
        createInstance(target.name, target.requirement, version, target.icon)

    /**
     * Build the instance a join needs. A supplied loader version is used as-is; otherwise the
     * loader's builds for [version] are fetched and one is picked by [JoinRules.loaderBuild].
     */
    suspend fun createInstance(
        name: String, requirement: JoinRequirement.Game, version: String, icon: String = "terrain",
    ): Instance {
        val loader = JoinRules.newInstanceLoader(requirement)
        // A pinned loader version skips the loader metadata request entirely; only an unpinned one
        // fetches the builds for this game version.
        val builds = if (requirement.loaderVersion != null) emptyList() else services.loaderMeta.versions(loader, version)
        val loaderVersion = JoinRules.loaderBuild(loader, builds, requirement.loaderVersion)
            // a modded create without a resolvable build is an honest stop, not a loaderless shell
            ?: if (loader != LoaderType.VANILLA) {
                throw UserFacingException(
                    UiText.of(ServersStrings.noLoaderBuild, loader.displayName, version),
                )
            } else null
        // loaderVersion can be null here only for vanilla, since a modded loader without a build
        // threw above.
        val instance = services.instances.create(NewInstance(name, version, loader, loaderVersion, icon = icon))
        // Reached only after create returns, so a failed create sends no notification.
        services.notifier.info(UiText.of(ServersStrings.instanceCreated, instance.name))
        return instance
    }

    suspend fun createAndJoin(shell: ShellController, target: JoinTarget, version: String) {
        // Throws before any join when a modded loader has no usable build.
        val instance = createInstance(target, version)
        join(shell, instance, target.name, target.address)
    }

    suspend fun joinBest(shell: ShellController, target: JoinTarget): Boolean {
        // A failed manifest fetch becomes null, so ranking continues without version ordering
        // instead of aborting the join.
        val manifest = runCatching { manifestVersions() }.getOrNull()
        // Returns false when the plan has no best instance, so the caller can tell that nothing
        // was joined.
        val best = plan(target.requirement, manifest).best ?: return false
        join(shell, best, target.name, target.address)
        return true
    }
}
