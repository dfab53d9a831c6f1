package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.game.world.WorldBackup

/** Borra un punto de restauración puntual. */
internal suspend fun deleteBackup(manager: LocalServerManager, server: LocalServer, backup: WorldBackup) =
    manager.deleteWorldBackup(server.id, backup)
