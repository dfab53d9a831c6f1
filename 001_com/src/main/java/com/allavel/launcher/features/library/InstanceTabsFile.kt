package com.allavel.launcher.features.library

import kotlinx.serialization.Serializable

/** Dernier onglet ouvert par instance (instanceId → id d'onglet), conservé entre les redémarrages. */
@Serializable
data class InstanceTabsFile(
    val lastTab: Map<String, String> = emptyMap(),
)
