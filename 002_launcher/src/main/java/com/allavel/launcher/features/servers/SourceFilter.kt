/*
 * Maps each filter choice to the set of sources it queries.
 */
package com.allavel.launcher.features.servers

enum class SourceFilter(val sources: Set<ServerSource>) {
    ALL(DIRECTORY_SOURCES.toSet()),
    MODRINTH(setOf(ServerSource.MODRINTH)),
    ANYSERVER(setOf(ServerSource.ANYSERVER)),
}
