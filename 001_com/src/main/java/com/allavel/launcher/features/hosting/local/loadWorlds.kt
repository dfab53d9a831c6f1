package com.allavel.launcher.features.hosting.local

/** Lista los mundos del servidor. */
internal fun loadWorlds(manager: LocalServerManager, server: LocalServer) = manager.listWorlds(server.id)
