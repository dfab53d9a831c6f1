package com.allavel.launcher.features.hosting.local

/** Reinicia el mundo del servidor. */
private suspend fun resetServerWorld(manager: LocalServerManager, server: LocalServer) = manager.resetWorld(server.id)
