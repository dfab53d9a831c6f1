package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices

/** Unloads a single development module. */
internal suspend fun unloadDevModule(s: AppServices, d: DevModule) {
    // The module is identified only by d.id; errors propagate uncaught.
    s.modules.unload(d.id)
}
