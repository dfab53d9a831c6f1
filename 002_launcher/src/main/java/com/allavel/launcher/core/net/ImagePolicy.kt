package com.allavel.launcher.core.net

import java.net.URI

/**
 * Decide qué URLs de imagen se pueden cargar.
 */
sealed interface ImagePolicy {
    fun allows(url: String): Boolean

    /** Cualquier URL con esquema `http`/`https` y host, sin lista de hosts. */
    data object AnyHost : ImagePolicy {
        private val WEB_SCHEMES = setOf("http", "https")

        /**
         * URLs with no host fail too, because a null pair yields a null scheme.
         */
        override fun allows(url: String): Boolean = schemeAndHost(url)?.first in WEB_SCHEMES
    }

    /** Nada pasa salvo una lista explícita de hosts en https. */
    data class AllowedHosts(val hosts: Set<String>) : ImagePolicy {
        override fun allows(url: String): Boolean {
            val (scheme, host) = schemeAndHost(url) ?: return false
            // Matching is exact on the lowercased host, so entries in hosts must be lowercase, and
            // subdomains never match.
            return scheme == "https" && host in hosts
        }
    }

    /** Solo `https://`, host que sea. */
    data object HttpsOnly : ImagePolicy {
        override fun allows(url: String): Boolean = schemeAndHost(url)?.first == "https"
    }

    companion object {
        /** Esquema y host en minúsculas, o null si faltan o la URL no se puede analizar. */
        internal fun schemeAndHost(url: String): Pair<String, String>? =
            runCatching {
                // Malformed URLs throw here, and runCatching turns that into null.
                val uri = URI(url)
                val host = uri.host?.lowercase() ?: return null
                val scheme = uri.scheme?.lowercase() ?: return null
                scheme to host
            }.getOrNull()
    }
}
