package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.ModuleState
import com.allavel.launcher.i18n.UiText

internal suspend fun ModuleManager.onAutoDisabled(runtime: ModuleRuntime) {
    // Dev modules are not marked disabled in the registry, so their saved state is kept.
    if (!runtime.source.dev) registry.update(runtime.id) { it.copy(enabled = false) }
    services.notifier.error(UiText.of(ModulesStrings.autoDisabled, runtime.manifest.name))
    // A runtime already in the Errored state is left as it is rather than stopped.
    if (runtime.state.value !is ModuleState.Errored) stopRuntime(runtime.id)
}
