package com.allavel.launcher.features.hosting.local

/** Reinicia el mundo del servidor. */
internal suspend fun resetServerWorld(manager: LocalServerManager, server: LocalServer) = manager.resetWorld(server.id)
