package com.allavel.launcher.core.update

import com.allavel.launcher.i18n.Language
import kotlinx.serialization.Serializable

/**
 * Notas de una versión, con el texto en inglés (EN) y en español (ES).
 */
@Serializable
data class ReleaseNotes(
    val version: String = "",
    val en: String? = null,
    val es: String? = null,
) {
    /** Texto en el idioma pedido; si esa sección falta, cae al inglés. */
    fun text(language: Language): String? {
        val preferred = when (language) {
            // Blank Spanish counts as missing.
            Language.ES -> es?.takeIf { it.isNotBlank() } ?: en
            else -> en
        }
        // Blank text, even the English fallback, returns null, never an empty string.
        return preferred?.takeIf { it.isNotBlank() }
    }
}
