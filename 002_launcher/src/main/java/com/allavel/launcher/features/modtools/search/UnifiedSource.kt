package com.allavel.launcher.features.modtools.search

/** Fuente a consultar. */
enum class UnifiedSource { MODRINTH, CURSEFORGE }
