package com.allavel.launcher.core

import java.util.Properties

/**
 * Central home for everything about how the launcher identifies itself.
 */
object AppInfo {
    const val NAME = "Acme Games"
    const val VENDOR = "Acme Games LLC"
    /**
     * Also embedded in userAgent, so changing it changes the User-Agent header.
     */
    const val CONTACT = "contact@app.example"
    const val WEBSITE = "https://www.app.example"

    /** Application id. */
    const val PACKAGE_ID = "com.allavel.launcher"

    /** URL scheme used for deep links. */
    const val URL_SCHEME = "allavel"

    /** Brand tag identifying this launcher. */
    const val BRAND = "allavel-launcher"

    /** Version read from classpath app.properties; falls back to "0.0.0-dev"
     *  when the key is missing, blank or still an unexpanded placeholder. */
    val version: String by lazy {
        val props = Properties()
        // A missing resource leaves props empty, so the fallback applies instead of throwing; use
        // closes the stream after loading.
        AppInfo::class.java.getResourceAsStream("/app.properties")?.use { props.load(it) }
        props.getProperty("version")?.takeIf { it.isNotBlank() && !it.contains("\${") }
            ?: "0.0.0-dev"
    }

    /** User-Agent header: name/version plus a contact address. */
    val userAgent: String get() = "AcmeGames/$version ($CONTACT)"
}
