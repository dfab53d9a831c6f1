package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * A launcher-hosted server that can receive **mods**, paired with its loader. It also
 * carries an [Instance] rebuilt from the server's fields.
 */
data class ModServerTarget(
    val server: LocalServer,
    val loader: LoaderType,
) {
    /** The Instance built from this server's id, name, versions, loader and creation time. */
    val instance: Instance = Instance(
        id = server.id, name = server.name,
        minecraftVersion = server.minecraftVersion, loader = loader,
        loaderVersion = server.loaderVersion, createdAt = server.createdAt,
    )

    companion object {
        /**
         * Wraps [server], mapping its software to a loader. Returns null when the
         * software maps to no loader or to a vanilla server.
         */
        fun of(server: LocalServer): ModServerTarget? =
            LoaderType.forServerSoftware(server.software)
                ?.takeIf { it != LoaderType.VANILLA }
                ?.let { ModServerTarget(server, it) }
    }
}
