/*
 * Pairs each loader metadata service with an id, display name, LoaderType and base URL; Fabric's
 * URL is looked up again on every read of base.
 */
package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.Endpoints

enum class FabricMeta(val id: String, val displayName: String, val loader: LoaderType, private val upstream: String) {
    FABRIC("fabric", "Fabric", LoaderType.FABRIC, Endpoints.DEFAULT_FABRIC_META),
    /**
     * Shares LoaderType.FABRIC with FABRIC, so of() never returns it; only byId("legacy-fabric")
     * reaches it.
     */
    LEGACY_FABRIC("legacy-fabric", "Legacy Fabric", LoaderType.FABRIC, "https://meta.legacyfabric.net/v2"),
    QUILT("quilt", "Quilt", LoaderType.QUILT, "https://meta.quiltmc.org/v3");

    /** The meta's base URL; Fabric's is the `allavel.fabricMeta.baseUrl` setting when set. */
    val base: String get() = if (this == FABRIC) Endpoints.fromSystemProperties().fabricMeta else upstream

    companion object {
        /**
         * Any other loader type gives null.
         */
        fun of(loader: LoaderType): FabricMeta? = when (loader) {
            LoaderType.FABRIC -> FABRIC
            LoaderType.QUILT -> QUILT
            else -> null
        }

        /**
         * Exact, case-sensitive match; an unknown id gives null.
         */
        fun byId(id: String): FabricMeta? = entries.firstOrNull { it.id == id }
    }
}
