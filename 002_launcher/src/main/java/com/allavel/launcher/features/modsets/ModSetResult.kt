package com.allavel.launcher.features.modsets

/**
 * Resumo de uma troca de conjunto: os números com que [ModSetStrings] monta a
 * mensagem no idioma da pessoa.
 */
data class ModSetResult(
    val enabled: Int,   // mods ligados pela troca
    val disabled: Int,  // mods desligados pela troca
    val unknown: Int,   // mods desta instância fora do conjunto (foram deixados como estavam)
    // Mods do conjunto que já não existem.
    val missing: Int,
)
