package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.ModuleState
import com.allavel.launcher.i18n.UiText

/** Runs when a runtime is auto-disabled: persist it disabled unless it is a dev module, notify,
 *  and stop the runtime unless it is already errored. */
internal class OnAutoDisabledAction(private val runtime: ModuleRuntime, private val moduleManager: ModuleManager) {
    suspend fun run() {
        if (!runtime.source.dev) { // dev modules are never persisted disabled
            moduleManager.registry.update(runtime.id) { it.copy(enabled = false) }
        }
        // The notice is posted for dev and non-dev modules alike.
        moduleManager.services.notifier.error(UiText.of(ModulesStrings.autoDisabled, runtime.manifest.name))
        // An errored runtime is not stopped here; every other state is stopped after the notice.
        if (runtime.state.value !is ModuleState.Errored) moduleManager.stopRuntime(runtime.id)
    }
}
