package com.allavel.launcher.features.modules.install

import kotlinx.serialization.Serializable

/** On-disk shape of the installed-modules registry. */
@Serializable
data class InstalledModulesFile(
    val version: Int = 1,
    val modules: List<InstalledModule> = emptyList(),
)
