package com.allavel.launcher.features.modtools.boost

/**
 * The Boost tab's model: the catalog items, the memory advice and the
 * mod count.
 */
data class BoostPlan(
    val items: List<BoostItem>,
    val memory: MemoryAdvice,
    val modCount: Int,
)
