package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/** Estado serializável do Lite Mode. */
@Serializable
data class LiteModeState(
    val on: Boolean = false,
    val since: Long = 0L,
    /** Mods desligados pelo Lite Mode. */
    val disabledMods: List<String> = emptyList(),
    /** Só as opções que mexemos: chave → alteração. */
    val options: Map<String, ChangedOption> = emptyMap(),
)
