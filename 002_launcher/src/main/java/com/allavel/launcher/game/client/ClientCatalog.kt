package com.allavel.launcher.game.client

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.game.Rules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * The client builds listed in the bundled manifest, by Minecraft version and loader.
 */
class ClientCatalog(val manifest: ClientManifest) {

    /**
     * Sorted newest Minecraft version first (b is compared before a), so every version list
     * derived from this keeps that order.
     */
    val builds: List<ClientBuild> =
        manifest.builds.sortedWith { a, b -> Rules.compareVersions(b.minecraftVersion, a.minecraftVersion) }

    /** Minecraft versions with a Fabric client build, newest first. */
    val supportedVersions: List<String> get() = supportedVersions(LoaderType.FABRIC)

    fun supportedVersions(loader: LoaderType): List<String> =
        builds.filter { it.runsOn(loader) }.map { it.minecraftVersion }

    /** Fabric build for [minecraftVersion], or null when the client is unsupported. */
    fun build(minecraftVersion: String): ClientBuild? = build(minecraftVersion, LoaderType.FABRIC)

    /**
     * Searches the manifest in its own order, so when two builds match, the one listed first wins.
     */
    fun build(minecraftVersion: String, loader: LoaderType): ClientBuild? =
        manifest.builds.firstOrNull { it.minecraftVersion == minecraftVersion && it.runsOn(loader) }

    /** Loaders that have at least one available build. */
    fun loaders(): Set<LoaderType> =
        LoaderType.entries.filter { loader -> builds.any { it.runsOn(loader) } }.toSet()

    /**
     * Whether the client is offered for [minecraftVersion] on [loader].
     *
     * A loader without any build is reported as incompatible; a known loader without a build for
     * this version is reported as unsupported, together with the versions it does support.
     */
    fun availability(minecraftVersion: String, loader: LoaderType): ClientAvailability = when {
        // A loader with no build for any version is rejected here, before any version lookup.
        loader !in loaders() -> ClientAvailability.IncompatibleLoader(loader)
        else -> {
            when (val build = build(minecraftVersion, loader)) {
                // The supported list is never empty here, since the loader passed the check above.
                null -> ClientAvailability.UnsupportedVersion(
                    minecraftVersion,
                    supportedVersions(loader),
                    loader,
                )
                else -> ClientAvailability.Available(build)
            }
        }
    }

    fun availability(instance: Instance): ClientAvailability =
        availability(instance.minecraftVersion, instance.loader)

    /** True only when the client should be auto-enabled for this selection. */
    fun defaultEnabled(minecraftVersion: String, loader: LoaderType): Boolean =
        availability(minecraftVersion, loader).isAvailable

    companion object {
        const val RESOURCE_DIR: String = "/allavel-client"

        fun fromResources(): ClientCatalog {
            // The leading slash resolves the path from the classpath root, not from this class's
            // package.
            val text = ClientCatalog::class.java.getResourceAsStream("$RESOURCE_DIR/manifest.json")
                ?.use { it.readBytes().decodeToString() }
                ?: error("Allavel Client manifest missing from the application resources " +
                    "(run the bundleAllavelClient Gradle task)")
            // Malformed JSON throws here rather than producing an empty catalog.
            return ClientCatalog(launcherJson.decodeFromString(text))
        }
    }
}
