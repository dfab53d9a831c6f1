package com.allavel.launcher.core

/** Mirrors the launcher's running-set flow into [AppServices.gamesRunning]. */
internal suspend fun collectGamesRunning(services: AppServices) = services.launcher.running.collect(GamesRunningCollector(services))
