package com.allavel.launcher.features.accounts

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.official.OfficialLauncherStatus

/** Reads the official launcher's current status. */
internal fun loadOfficialLauncherStatus(services: AppServices): OfficialLauncherStatus =
    services.officialLauncher.status()
