package com.allavel.launcher.features.shortcuts

/** A world, addressable from the palette. */
data class PaletteWorld(
    val instanceId: String,
    val folder: String,
    val name: String,
    val instanceName: String,
)
