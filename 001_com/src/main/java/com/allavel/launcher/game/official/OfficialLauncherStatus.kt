package com.allavel.launcher.game.official

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.official.OfficialLauncherStatus

/** Reads the current status of the official Minecraft launcher. */
fun officialLauncherStatus(services: AppServices): OfficialLauncherStatus = services.officialLauncher.status()
