package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * Perfil do jogador no Minecraft.
 *
 * [skins] é opcional no JSON e fica vazia quando ausente.
 */
@Serializable
data class MinecraftProfile(
    val id: String,
    val name: String,
    val skins: List<Skin> = emptyList()
) {
    /**
     * Only url is required in the JSON; a missing id, state or variant becomes null, so activeSkin
     * may fall back to the first skin.
     */
    @Serializable
    data class Skin(
        val id: String? = null,
        val state: String? = null,
        val url: String,
        val variant: String? = null
    )

    /** Skin com estado `ACTIVE`; se nenhuma tiver, a primeira da lista. */
    val activeSkin: Skin?
        get() = skins.firstOrNull { it.state == "ACTIVE" } ?: skins.firstOrNull()
}
