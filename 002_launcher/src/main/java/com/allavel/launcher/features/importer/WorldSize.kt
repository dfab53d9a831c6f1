package com.allavel.launcher.features.importer

/** A world's name and its size in bytes. */
data class WorldSize(val name: String, val bytes: Long)
