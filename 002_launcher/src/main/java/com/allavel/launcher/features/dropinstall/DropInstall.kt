package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.core.AppServices

/**
 * Entry point: `AppServices.dropInstall`.
 */
val AppServices.dropInstall: DropInstallService get() = DropInstallService.of(this)
