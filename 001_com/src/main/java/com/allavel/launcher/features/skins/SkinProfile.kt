/*
 * Models a serializable profile holding lists of skins and capes, and finds the current skin and
 * cape by scanning each list for the first entry whose state reads ACTIVE in any letter case.
 */
package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

@Serializable
data class SkinProfile(
    val id: String,
    val name: String,
    val skins: List<Skin> = emptyList(),
    val capes: List<Cape> = emptyList(),
) {
    /**
     * If several skins are active, the first in list order wins; it is null when none is active or
     * the list is empty.
     */
    val activeSkin: Skin? get() = skins.firstOrNull { it.active }
    val activeCape: Cape? get() = capes.firstOrNull { it.active }

    @Serializable
    data class Skin(
        val id: String? = null,
        val state: String? = null,
        val url: String,
        val variant: String? = null,
        val alias: String? = null,
    ) {
        /**
         * A null state never matches, so such entries count as inactive.
         */
        val active: Boolean get() = state.equals("ACTIVE", ignoreCase = true)
        val skinVariant: SkinVariant get() = SkinVariant.parse(variant)
    }

    @Serializable
    data class Cape(
        val id: String,
        val state: String? = null,
        val url: String,
        val alias: String? = null,
    ) {
        val active: Boolean get() = state.equals("ACTIVE", ignoreCase = true)
    }
}
