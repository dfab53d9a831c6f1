package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/**
 * Um conjunto de mods guardado: um nome escolhido pela pessoa e a escolha de
 * mods que guarda.
 *
 * - [enabled]: mods que este conjunto guarda ligados.
 * - [disabled]: mods que este conjunto guarda desligados.
 */
@Serializable
data class ModSet(
    val name: String,
    val enabled: Set<String> = emptySet(),
    val disabled: Set<String> = emptySet(),
    // Momento em que foi guardado.
    val savedAt: Long = 0L,
)
