package com.allavel.launcher.features.importer

/**
 * One account found in an external launcher.
 */
data class FoundAccount(
    val name: String,
    val kind: AccountKind,
)
