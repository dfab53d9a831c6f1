package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.skins.SkinsFeature
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.isShown

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each shortcut action into a section change or a toggle of dialog state. Visible sections
 * are recomputed for every action, so a settings change applies immediately.
 */
private class ShortcutActionCollector(
    private val services: AppServices,
    private val navigator: Navigator,
    private val paletteOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val newInstanceRequest: MutableState<Boolean>,
    private val refreshBus: KeyboardShortcuts,
) : FlowCollector<ShortcutAction> {
    override suspend fun emit(value: ShortcutAction) {
        // Snapshot des sections visibles, indexées à partir de 1 par les raccourcis de section.
        val visibleFeatures = navigator.features.filter { it.isShown(services.settings.current) }
        when (value) {
            is ShortcutAction.Section -> visibleFeatures.getOrNull(value.index - 1)?.let { navigator.selectSection(it.id) }
            // Palette and Help toggle, so the same shortcut both opens and closes them.
            ShortcutAction.Palette -> paletteOpen.value = !paletteOpen.value
            ShortcutAction.Help -> helpOpen.value = !helpOpen.value
            ShortcutAction.NewInstance -> {
                navigator.selectSection("library")
                newInstanceRequest.value = true
            }
            ShortcutAction.Refresh -> refreshBus.refresh()
            ShortcutAction.Settings -> navigator.selectSection("settings")
            ShortcutAction.Skins -> navigator.selectSection(SkinsFeature.id)
            // Pop, sauf si la palette, l'aide ou la création d'instance est ouverte.
            ShortcutAction.Back -> if (!paletteOpen.value && !helpOpen.value && !newInstanceRequest.value) {
                navigator.pop()
            }
        }
    }
}
