package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.skins.SkinsFeature
import com.allavel.launcher.ui.shell.isShown
import com.allavel.launcher.ui.shell.Navigator
import kotlinx.coroutines.flow.FlowCollector

/**
 * Traduce cada acción global a su efecto en el shell. Las secciones numeradas siguen el orden
 * de las features del navegador, filtradas por los ajustes actuales; un índice fuera de rango no
 * hace nada.
 */
private class ShortcutActionCollector(
    private val navigator: Navigator,
    private val shortcuts: KeyboardShortcuts,
    private val services: AppServices,
    private val palette: MutableState<Boolean>,
    private val help: MutableState<Boolean>,
    private val newInstance: MutableState<Boolean>,
) : FlowCollector<ShortcutAction> {
    override suspend fun emit(value: ShortcutAction) {
        // Recomputed on every action so numbered sections follow the current settings. Section
        // indexes are 1-based, so index 1 selects visible[0].
        val visible = navigator.features.filter { it.isShown(services.settings.current) }
        when (value) {
            // Palette and Help toggle, so pressing the shortcut again closes them.
            ShortcutAction.Palette -> palette.value = !palette.value
            ShortcutAction.Help -> help.value = !help.value

            ShortcutAction.NewInstance -> {
                // Abre la Biblioteca y activa el flujo de nueva instancia.
                navigator.selectSection("library")
                // This collector never resets newInstance, so Back stays ignored until something
                // else clears it.
                newInstance.value = true
            }

            ShortcutAction.Settings -> navigator.selectSection("settings")
            ShortcutAction.Skins -> navigator.selectSection(SkinsFeature.id)
            is ShortcutAction.Section -> visible.getOrNull(value.index - 1)?.let { navigator.selectSection(it.id) }
            ShortcutAction.Refresh -> shortcuts.refresh()
            // El pop solo aplica si ninguno de los diálogos está abierto.
            ShortcutAction.Back -> {
                if (!palette.value && !help.value && !newInstance.value) navigator.pop()
            }
        }
    }
}
