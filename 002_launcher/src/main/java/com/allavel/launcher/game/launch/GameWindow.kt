package com.allavel.launcher.game.launch

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.instances.InstanceSettings

/** Dimensione e modalità di apertura della finestra del gioco. */
data class GameWindow(
    val resolution: Resolution?,
    val fullscreen: Boolean,
) {
    companion object {
        /** Risoluzione e fullscreen effettivi di una partita: prima le impostazioni proprie, poi i valori globali predefiniti. */
        fun resolve(
            instance: InstanceSettings,
            global: LauncherSettings,
        ): GameWindow {
            val own = instance.resolution
            val width = global.defaultGameWidth
            val height = global.defaultGameHeight
            // Branch order is the precedence. Instance fullscreen beats its own resolution, which
            // beats global fullscreen. The global size applies only when both width and height are
            // set.
            return when {
                instance.fullscreen -> GameWindow(null, true)

                own != null -> GameWindow(Resolution(own.width, own.height), false)

                global.defaultFullscreen -> GameWindow(null, true)

                width != null && height != null -> GameWindow(Resolution(width, height), false)

                else -> GameWindow(null, false)
            }
        }
    }
}
