package com.allavel.launcher.game.client

import com.allavel.launcher.game.loaders.FabricMeta
import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.serialization.Serializable

/** A built distribution of the client mod, shipped as a manifest descriptor. */
@Serializable
data class ClientBuild(
    val minecraftVersion: String,
    /** Versioned filename of the built jar. */
    val file: String,
    val sha256: String,
    val size: Long,
    val modVersion: String,
    /** Fabric API version the build targets. */
    val fabricApiVersion: String,
    val minFabricLoader: String = "",
    /** Loader lineage the build targets: a [FabricMeta] id, [LOADER_NEOFORGE] or [LOADER_FORGE]. */
    val loader: String = FabricMeta.FABRIC.id,
    val loaderRange: String = "",
    /**
     * How the Modded build is handed to its forge-family loader:
     * [FML_MAVEN] injects it as a Maven library; [FML_MOD_FOLDERS] places it in the
     * client's `mods/` folder.
     */
    val fmlInjection: String = FML_MAVEN,
) {
    /** The exact Fabric target this build was compiled against; unknown ids fall back to [FabricMeta.FABRIC]. */
    val fabricMeta: FabricMeta
        get() = FabricMeta.byId(loader) ?: FabricMeta.FABRIC

    /** The loader lineage this Modded build is compiled against. */
    val modLoader: LoaderType
        get() = when (loader) {
            // The match is exact and case-sensitive; any other string, including every
            // Fabric-family id, maps to FABRIC.
            LOADER_NEOFORGE -> LoaderType.NEOFORGE
            LOADER_FORGE -> LoaderType.FORGE
            else -> LoaderType.FABRIC
        }

    /** Whether this build belongs to the Fabric family. */
    fun isFabric(): Boolean = modLoader == LoaderType.FABRIC

    /** Builds nesting their own Fabric API (legacy targets). */
    val nestsFabricApi: Boolean
        get() = fabricMeta == FabricMeta.LEGACY_FABRIC

    /**
     * Whether this Modded build can run on an instance which installed the given loader.
     * Fabric builds run on a vanilla or Fabric instance, or on a Quilt instance when the
     * build targets [FabricMeta.FABRIC].
     * Forge builds run on a Forge instance, and also on a NeoForge instance for 1.20.1.
     * Other builds match the exact loader.
     */
    fun runsOn(instanceLoader: LoaderType): Boolean = when (modLoader) {
        // An unknown loader id also lands here, and because fabricMeta then falls back to FABRIC,
        // that build is accepted on Quilt too.
        LoaderType.FABRIC -> instanceLoader == LoaderType.VANILLA
                || instanceLoader == LoaderType.FABRIC
                || (instanceLoader == LoaderType.QUILT && fabricMeta == FabricMeta.FABRIC)
        // Matching is an exact string compare, so only "1.20.1" lets a Forge build onto NeoForge;
        // other versions, such as "1.20.2", do not.
        LoaderType.FORGE -> instanceLoader == LoaderType.FORGE
                || (instanceLoader == LoaderType.NEOFORGE && minecraftVersion == "1.20.1")
        else -> instanceLoader == modLoader
    }

    /**
     * These values are read from serialized manifests, so changing one stops builds that already
     * carry the old string from matching it.
     */
    companion object {
        const val LOADER_NEOFORGE = "neoforge"
        const val LOADER_FORGE = "forge"

        /** See [fmlInjection] — injected as a Maven library. */
        const val FML_MAVEN = "maven"

        /** See [fmlInjection] — dropped into the client's `mods/` dir. */
        const val FML_MOD_FOLDERS = "modFolders"
    }
}
