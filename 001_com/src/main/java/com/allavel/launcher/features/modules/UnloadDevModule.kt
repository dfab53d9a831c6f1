package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices

/** Descarga un DEV module por id. */
internal suspend fun unloadDevModule(services: AppServices, d: DevModule) {
    // Unloading is keyed by id alone; failures propagate uncaught.
    services.modules.unload(d.id)
}
