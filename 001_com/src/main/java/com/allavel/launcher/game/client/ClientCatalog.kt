package com.allavel.launcher.game.client

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.game.Rules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/** The bundled Allavel Client manifest — what the launcher can enable, for which versions. */
class ClientCatalog(val manifest: ClientManifest) {

    /** Builds newest-first. */
    val builds: List<ClientBuild> =
        manifest.builds.sortedWith { a, b -> Rules.compareVersions(b.minecraftVersion, a.minecraftVersion) }

    /** Declared (manifest) Fabric support. The per-instance answer is [availability]. */
    val supportedVersions: List<String> get() = supportedVersions(LoaderType.FABRIC)

    /**
     * Follows [builds], so versions come newest-first; the list is empty when no build runs on
     * [loader].
     */
    fun supportedVersions(loader: LoaderType): List<String> =
        builds.filter { it.runsOn(loader) }.map { it.minecraftVersion }

    /** The declared Fabric build for an exact version, or null if it isn't supported. */
    fun build(minecraftVersion: String): ClientBuild? = build(minecraftVersion, LoaderType.FABRIC)

    /** The declared build for an exact version + loader, or null if it isn't supported for that pair. */
    fun build(minecraftVersion: String, loader: LoaderType): ClientBuild? =
        manifest.builds.firstOrNull { it.minecraftVersion == minecraftVersion && it.runsOn(loader) }

    /** Every loader some bundled build targets. */
    fun loaders(): Set<LoaderType> = LoaderType.entries.filter { loader -> builds.any { it.runsOn(loader) } }.toSet()

    /** Whether Allavel Client can be enabled for this version + loader pair, and why not if not. */
    fun availability(minecraftVersion: String, loader: LoaderType): ClientAvailability = when {
        // Checked first so a loader that no build targets reports IncompatibleLoader instead of an
        // UnsupportedVersion with an empty version list.
        loader !in loaders() -> ClientAvailability.IncompatibleLoader(loader)
        else -> {
            // Exact string match on the version; if the manifest lists the same pair twice, the
            // first in manifest order wins.
            val b = build(minecraftVersion, loader)
            if (b != null) ClientAvailability.Available(b)
            else ClientAvailability.UnsupportedVersion(minecraftVersion, supportedVersions(loader), loader)
        }
    }

    fun availability(instance: Instance): ClientAvailability = availability(instance.minecraftVersion, instance.loader)

    /** Sensible default for the per-instance toggle: on exactly where it can run, off elsewhere. */
    fun defaultEnabled(minecraftVersion: String, loader: LoaderType): Boolean = availability(minecraftVersion, loader).isAvailable

    companion object {
        /**
         * The leading slash makes the lookup start at the classpath root rather than this class's
         * package.
         */
        const val RESOURCE_DIR = "/allavel-client"

        /** Load the manifest bundled into the application's resources (staged by Gradle). */
        fun fromResources(): ClientCatalog {
            // The stream is closed after reading and decoded as UTF-8; a missing resource throws
            // IllegalStateException, and malformed JSON fails during decoding.
            val text = ClientCatalog::class.java.getResourceAsStream("$RESOURCE_DIR/manifest.json")
                ?.use { it.readBytes().decodeToString() }
                ?: error("Allavel Client manifest missing from the application resources " +
                    "(run the bundleAllavelClient Gradle task)")
            return ClientCatalog(launcherJson.decodeFromString(ClientManifest.serializer(), text))
        }
    }
}
