package com.allavel.launcher.features.servers

/**
 * Only these two sources are directory sources; FAVORITE is not.
 */
val DIRECTORY_SOURCES: List<ServerSource> = listOf(ServerSource.MODRINTH, ServerSource.ANYSERVER)
