package com.allavel.launcher.features.modsets

/**
 * O PLANO — mods e opções a alterar. Ponto: `neededBy != null` → é preciso por
 * outro mod e fica ligado.
 */
data class LitePlan(val mods: List<LiteMod>, val options: Map<String, ChangedOption>) {
    /** O que de facto fica desligado. */
    val toDisable: List<LiteMod> get() = mods.filter { it.neededBy == null }
}
