package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.game.world.WorldBackup

/** Restaura un punto de restauración. */
internal suspend fun restoreBackup(manager: LocalServerManager, server: LocalServer, backup: WorldBackup) =
    manager.restoreWorld(server.id, backup)
