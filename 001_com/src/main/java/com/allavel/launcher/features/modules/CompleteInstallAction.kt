package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.install.InstalledModule

/**
 * Performs the actual install: stops a running non-dev runtime of the same module, writes the
 * registry entry, and activates it if enabled.
 */
internal class CompleteInstallAction(
    private val prepared: PreparedInstall,
    private val moduleManager: ModuleManager,
) {
    suspend fun run(): InstalledModule {
        val manifest = prepared.manifest
        // Only a non-dev runtime of this id counts as running; a dev runtime is left running.
        val wasRunning = moduleManager._runtimes.value.containsKey(manifest.id) &&
            !moduleManager._dev.value.containsKey(manifest.id)

        // Stop the running prior version before writing the new install.
        if (wasRunning) moduleManager.stopRuntime(manifest.id)

        val entry = moduleManager.writeInstall(prepared)
        // A disabled entry is still written, just not activated.
        if (entry.enabled) moduleManager.activateInstalled(entry)
        return entry
    }
}
