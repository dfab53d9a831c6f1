package com.allavel.launcher.game.loaders

enum class FabricMeta(val id: String, val displayName: String, val loader: LoaderType, val base: String) {
    FABRIC("fabric", "Fabric", LoaderType.FABRIC, "https://meta.fabricmc.net/v2"),
    LEGACY_FABRIC("legacy-fabric", "Legacy Fabric", LoaderType.FABRIC, "https://meta.legacyfabric.net/v2"),
    QUILT("quilt", "Quilt", LoaderType.QUILT, "https://meta.quiltmc.org/v3");

    companion object {
        /**
         * LEGACY_FABRIC also uses LoaderType.FABRIC, so this never returns it. Only byId reaches
         * it.
         */
        fun of(loader: LoaderType): FabricMeta? = when (loader) {
            LoaderType.FABRIC -> FABRIC
            LoaderType.QUILT -> QUILT
            else -> null
        }

        fun byId(id: String): FabricMeta? = entries.firstOrNull { it.id == id }
    }
}
