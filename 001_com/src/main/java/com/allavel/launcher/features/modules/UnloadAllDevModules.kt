package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices

/** Descarga todos los módulos DEV. */
internal suspend fun unloadAllDevModules(services: AppServices) {
    // No error handling here: any failure propagates to the caller.
    services.modules.unloadAllDev()
}
