package com.allavel.launcher.i18n

import java.io.InputStreamReader
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

/**
 * The bundled translation catalogs, loaded lazily from
 * `/i18n/<tag>.properties` on the classpath and cached per language.
 * A missing catalog reads as empty.
 */
object Catalogs {
    private val loaded = ConcurrentHashMap<Language, Map<String, String>>()

    /** The text for [key] in [language]'s catalog, or null if absent. */
    fun lookup(
        language: Language,
        key: String,
    ): String? = catalog(language)[key]

    /**
     * The Kotlin getOrPut on a concurrent map may run load twice under a race, but only the first
     * stored result is kept.
     */
    fun catalog(language: Language): Map<String, String> = loaded.getOrPut(language) { load(language) }

    private fun load(language: Language): Map<String, String> {
        // A missing file caches an empty map, so it is never looked up again.
        val stream = Catalogs::class.java.getResourceAsStream("/i18n/${language.tag}.properties") ?: return emptyMap()
        return stream.use { input ->
            val props = Properties()
            // Reading through a UTF-8 reader keeps accented text intact. Loading from the raw
            // stream would use ISO-8859-1.
            props.load(InputStreamReader(input, Charsets.UTF_8))
            props.stringPropertyNames().associateWith { props.getProperty(it) }
        }
    }
}
