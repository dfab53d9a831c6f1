package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.install.InstalledModule

internal suspend fun ModuleManager.completeInstall(prepared: PreparedInstall): InstalledModule {
    val id = prepared.manifest.id
    // A running installed (non-dev) copy is stopped before its files are replaced.
    if (_runtimes.value.containsKey(id) && id !in _dev.value) stopRuntime(id)
    val entry = writeInstall(prepared)
    // Only an enabled entry is activated, so a disabled install is written but not started.
    if (entry.enabled) activateInstalled(entry)
    return entry
}
