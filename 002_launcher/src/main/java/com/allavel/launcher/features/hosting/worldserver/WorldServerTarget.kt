package com.allavel.launcher.features.hosting.worldserver

/**
 * Where the world is hosted: on this computer or on an Allavel Cloud server.
 */
enum class WorldServerTarget {
    LOCAL,
    CLOUD,
}
