package com.allavel.launcher.features.servers.join

import com.allavel.launcher.instances.Instance

/**
 * Il piano di join per un dato server: l'ordine delle voci, le istanze esistenti
 * compatibili e quelle che si possono creare.
 *
 * [compatible] è in ordine di preferenza.
 */
data class JoinPlan(
    val ordered: List<String>,
    val compatible: List<Instance>,
    val creatable: List<String>,
) {
    /** Il default suggerito (la prima compatibile). */
    val best: Instance? get() = compatible.firstOrNull()
}
