/*
 * Bundles the servers feature's shared services and UI state for one AppServices, creating the
 * module through services.feature with its private constructor. Clients, the persisted state
 * store, the ping cache and the joiner are built eagerly from the shared services, while the
 * browser and recommendations are created lazily. Modpack installs run as background tasks keyed
 * by installKey(listing key). A successful install is recorded in the store against the modpack
 * version id, so installedModpackInstance can find it later, and then the server is joined.
 * cancelInstall rebuilds the same key to stop that task.
 */
package com.allavel.launcher.features.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.features.servers.api.AnyServerApi
import com.allavel.launcher.features.servers.join.ServerJoin
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.recommend.ServerRecommendations
import com.allavel.launcher.features.servers.ui.LivePager
import com.allavel.launcher.features.servers.ui.ServerBrowser
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.ShellController

/**
 * The feature's shared services and state, obtained through [of] (via `AppServices.feature`).
 */
class ServersModule private constructor(private val services: AppServices) {

    val anyServer: AnyServerApi = AnyServerApi(services.http, services.endpoints.anyServer)
    /**
     * Stored at servers/state.json under the app root; holds the mapping from modpack version id
     * to instance id.
     */
    val store: ServersStateStore = ServersStateStore(
        services.paths.root.resolve("servers").resolve("state.json"),
    )

    val pings: PingCache = PingCache(services.scope)

    val join: ServerJoin = ServerJoin(services)

    /** Index of the selected top tab. */
    var selectedTab: Int by mutableStateOf(0)

    /**
     * Browser and recommendations each get their own LivePager over the same Modrinth and
     * AnyServer clients.
     */
    val browser: ServerBrowser by lazy {
        ServerBrowser(services.scope, LivePager(services.modrinth, anyServer))
    }

    val recommendations: ServerRecommendations by lazy {
        ServerRecommendations(services.scope, LivePager(services.modrinth, anyServer))
    }

    /** The instance previously installed for this modpack version, if it still exists. */
    fun installedModpackInstance(requirement: JoinRequirement.Modpack): Instance? =
        store.modpackInstance(requirement.versionId)?.let { services.instances.get(it) }

    /**
     * Installs the required Modrinth modpack version as a background task, remembers the installed
     * instance for that version, and joins the server with it.
     */
    fun installModpackAndJoin(
        shell: ShellController,
        listing: ServerListing,
        requirement: JoinRequirement.Modpack,
        address: ServerAddress,
    ) {
        services.tasks.launch(
            installKey(listing.key),
            KIND,
            UiText.Raw(requirement.projectName),
            ModpackStage.Resolving.label,
        ) { reporter ->
            val modpacks = services.modpacks
            // Each install stage reported by the installer is forwarded to the task reporter.
            val instance = modpacks.installModrinthVersion(
                requirement.versionId, requirement.projectName, requirement.iconUrl,
            ) { reporter.stage(it) }
            // Reached only if the install returned, so a thrown failure records no mapping and
            // skips the join.
            store.setModpackInstance(requirement.versionId, instance.id)
            services.notifier.info(UiText.of(ServersStrings.modpackInstalled, requirement.projectName))
            join.join(shell, instance, listing.name, address)
            null
        }
    }

    /** Cancels the modpack install started for [listingKey]. */
    fun cancelInstall(listingKey: String) {
        services.tasks.cancel(installKey(listingKey))
    }

    companion object {
        private const val KIND = "server-modpack"

        fun of(services: AppServices): ServersModule =
            services.feature(ServersModule::class) { ServersModule(services) }

        /**
         * For listing key "abc" this gives "server-modpack:abc"; launch and cancel both build
         * their key here, so the keys match.
         */
        fun installKey(listingKey: String) = "$KIND:$listingKey"
    }
}
