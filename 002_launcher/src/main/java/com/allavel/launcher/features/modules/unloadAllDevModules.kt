package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices

/** Unloads every development module. */
internal suspend fun unloadAllDevModules(s: AppServices) {
    // Failures propagate to the caller, and no notification is raised here.
    s.modules.unloadAllDev()
}
