package com.allavel.launcher.features.hosting.local

/** Puntos de restauración agrupados por mundo. */
internal fun loadBackups(manager: LocalServerManager, server: LocalServer) = manager.worldBackups(server.id)
