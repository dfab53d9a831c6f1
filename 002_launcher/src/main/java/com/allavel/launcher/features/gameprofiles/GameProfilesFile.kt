package com.allavel.launcher.features.gameprofiles

import kotlinx.serialization.Serializable

/**
 * Contenedor global de perfiles de ajustes del juego.
 *
 * [autoApplyProfileId], si no es nulo, es el id del perfil que se aplica
 * solo a una instancia nueva la primera vez que se inicia (cuando aún no
 * tiene options.txt).
 */
@Serializable
data class GameProfilesFile(
    val version: Int = 1,
    val profiles: List<GameProfile> = emptyList(),
    val autoApplyProfileId: String? = null,
)
