package com.allavel.launcher.features.modtools.search

/**
 * Resultado de una mezcla de resultados: [items] es el listado resultante y [needs] son las
 * fuentes que se necesitan.
 */
data class UnifiedMerge(val items: List<UnifiedHit>, val needs: Set<UnifiedSource>)
