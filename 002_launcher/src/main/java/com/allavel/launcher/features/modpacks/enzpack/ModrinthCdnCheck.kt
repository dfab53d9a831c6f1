package com.allavel.launcher.features.modpacks.enzpack

/**
 * [EnzpackExporter]'s own Modrinth CDN check, as a function value.
 */
internal class ModrinthCdnCheck(
    private val exporter: EnzpackExporter.Companion,
) : (String) -> Boolean {

    /**
     * Lets callers take a plain (String) -> Boolean instead of the companion.
     */
    override fun invoke(url: String): Boolean = exporter.isModrinthCdn(url)
}
