package com.allavel.launcher.core.platform

/**
 * Embedded web browser availability gate.
 *
 * The feature is off on macOS by default and on elsewhere; the
 * `allavel.embeddedBrowser` JVM property can force it on or off.
 */
object EmbeddedBrowser {

    /** JVM property to force the embedded browser on or off, overriding the platform default. */
    const val OVERRIDE_PROPERTY = "allavel.embeddedBrowser"

    /** @param override the JVM property value (`"true"`/`"false"`, case-insensitive); unparseable values are ignored. */
    fun supportedOn(os: OsFamily, override: String? = System.getProperty(OVERRIDE_PROPERTY)): Boolean =
        when (override?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> os != OsFamily.MACOS
        }
}
