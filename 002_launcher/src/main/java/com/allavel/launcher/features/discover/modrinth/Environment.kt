package com.allavel.launcher.features.discover.modrinth

/** Modrinth environment (client/server). */
enum class Environment {
    CLIENT,
    SERVER,
}
