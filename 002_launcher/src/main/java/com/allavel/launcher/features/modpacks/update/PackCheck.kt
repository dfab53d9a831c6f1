package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.i18n.UiText

/**
 * Resultado de comprobar un canal identificado por [versionId].
 *
 * Dos variantes: [Loaded] ([versions] es su lista de versiones y [latest] la más reciente
 * elegida, con el instante [at] de la comprobación) y [Failed] (con el [error] y su instante).
 */
sealed interface PackCheck {
    /**
     * Declared on the interface so either result's channel can be read without matching the
     * variant.
     */
    val versionId: String

    /**
     * A successful load may still have no chosen version, since latest is nullable.
     */
    data class Loaded(
        override val versionId: String,
        val versions: List<PackVersion>,
        val latest: PackVersion?,
        val at: Long,
    ) : PackCheck

    data class Failed(
        override val versionId: String,
        val error: UiText,
        val at: Long,
    ) : PackCheck
}
