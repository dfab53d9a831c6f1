package com.allavel.launcher.features.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.modpacks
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
 * State and services of the Servers feature, created once per [AppServices] via [of].
 */
class ServersModule private constructor(private val services: AppServices) {
    /** The open-server listing API. */
    val anyServer = AnyServerApi(services.http)

    /** Persisted Servers state, stored under `servers/state.json`. */
    val store = ServersStateStore(
        file = services.paths.root.resolve("servers").resolve("state.json"),
    )

    /** One shared ping/status fetcher. */
    val pings = PingCache(services.scope)

    /** One join pipeline shared by the feature. */
    val join = ServerJoin(services)

    /** The browse list, held by the module so it survives leaving the page. */
    val browser: ServerBrowser by lazy { ServerBrowser(services.scope, LivePager(services.modrinth, anyServer)) }

    /** Recommendations with their own pager, independent of the browse list. */
    val recommendations: ServerRecommendations by lazy {
        ServerRecommendations(services.scope, LivePager(services.modrinth, anyServer))
    }

    /** The last page the Servers screen had open. */
    var selectedTab by mutableStateOf(0)

    /** The instance installed for a modpack requirement, if any. */
    fun installedModpackInstance(requirement: JoinRequirement.Modpack): Instance? =
        store.modpackInstance(requirement.versionId)
            ?.let { services.instances.get(it) }

    /**
     * Install the required modpack, remember which instance it became, then join
     * — all as one tracked task.
     */
    fun installModpackAndJoin(
        shell: ShellController,
        listing: ServerListing,
        requirement: JoinRequirement.Modpack,
        address: ServerAddress,
    ) {
        // Keyed by listing, so [cancelInstall] with the same listing key targets this task.
        services.tasks.launch(
            key = installKey(listing.key),
            kind = "server-modpack",
            title = UiText.Raw(requirement.projectName),
            initialLabel = ModpackStage.Resolving.label,
        ) { progress ->
            val instance = services.modpacks.installModrinthVersion(
                versionId = requirement.versionId,
                projectName = requirement.projectName,
                iconUrl = requirement.iconUrl,
                onStage = progress::update,
            )
            // Recorded before joining, so [installedModpackInstance] finds this instance even if
            // the join below fails.
            store.setModpackInstance(requirement.versionId, instance.id)
            // Sent before joining, so the install is reported even when the join fails.
            services.notifier.info(
                UiText.of(ServersStrings.modpackInstalled, requirement.projectName),
            )
            // Reached only after the install and the mapping succeed; an exception from either
            // skips the join.
            join.join(shell, instance, listing.name, address)
            null
        }
    }

    /** Cancel an in-flight install task. */
    fun cancelInstall(listingKey: String) {
        // Must derive the key exactly as the launch in [installModpackAndJoin] does, or the cancel
        // misses that task.
        services.tasks.cancel(installKey(listingKey))
    }

    companion object {
        /**
         * The private constructor makes this the only way to create the module, keyed by its
         * class.
         */
        fun of(services: AppServices): ServersModule =
            services.feature(ServersModule::class) { ServersModule(services) }

        /** Task key for a listing's modpack install. */
        fun installKey(listingKey: String) = "server-modpack:$listingKey"
    }
}
