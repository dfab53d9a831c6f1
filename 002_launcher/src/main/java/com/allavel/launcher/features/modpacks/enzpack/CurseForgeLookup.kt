package com.allavel.launcher.features.modpacks.enzpack

/**
 * Entries sharing a rel collapse to one key; associate keeps the last file.
 */
internal suspend fun EnzpackExporter.lookupCurseForge(
    forCurseForge: List<ExportLocal>,
): Map<String, CfVerifiedRef> = curseforge.lookup(forCurseForge.associate { it.rel to it.file })
