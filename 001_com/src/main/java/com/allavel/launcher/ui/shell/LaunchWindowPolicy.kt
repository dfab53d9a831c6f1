package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.GameStartAction
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

/**
 * Stratégie « jeu lancé » : réagit au passage d'un profil en « ouverture »
 * (lancement en cours) pour réduire la fenêtre, et la restaure quand le jeu se ferme.
 * Le préréglage « Ne pas toucher » (KEEP_OPEN) ne fait rien.
 */
class LaunchWindowPolicy {
    /** Vrai si, sur le cycle de lancement courant, on a réduit la fenêtre (à restaurer). */
    private var actedOnWindow = false

    /**
     * Décide de l'action de fenêtre à partir de la variation des profils « ouverture ».
     * @param traySupported si le système prend en charge l'icône de barre des tâches.
     * @param quitIsSafe évalué seulement si closeAfterLaunch est actif.
     */
    fun onRunningChanged(
        previous: Set<String>,
        current: Set<String>,
        settings: LauncherSettings,
        traySupported: Boolean,
        quitIsSafe: () -> Boolean,
    ): WindowAction {
        // Only profiles that just began opening count. For example, previous {a} and current {a,
        // b} give {b}, so a profile that stays opening never re-triggers.
        val launched = current - previous
        if (launched.isNotEmpty()) {
            // feature flag off: don't touch the window.
            if (!settings.isEnabled(BetaFeature.TRAY)) return WindowAction.NONE

            // nouveau jeu lancé → l'action « après lancement »
            if (settings.closeAfterLaunch && quitIsSafe()) return WindowAction.QUIT
            // QUIT has already returned without setting actedOnWindow, so quitting never leads to
            // a later RESTORE.
            val action = when (settings.onGameStart) {
                GameStartAction.KEEP_OPEN -> WindowAction.NONE
                GameStartAction.MINIMIZE -> WindowAction.MINIMIZE
                // Without tray support, this falls back to MINIMIZE.
                GameStartAction.HIDE_TO_TRAY -> if (traySupported) WindowAction.HIDE_TO_TRAY else WindowAction.MINIMIZE
            }
            // With KEEP_OPEN the flag stays as it is, so the game's exit restores nothing.
            if (action != WindowAction.NONE) actedOnWindow = true
            return action
        }
        // This restores only once every opening profile is gone. For example, {a, b} to {b} gives
        // NONE.
        if (current.isEmpty() && previous.isNotEmpty() && actedOnWindow) {
            actedOnWindow = false
            return WindowAction.RESTORE
        }
        return WindowAction.NONE
    }

    /** L'utilisateur a restauré la fenêtre lui-même → ne plus la rouvrir au prochain transition. */
    fun userRestored() { actedOnWindow = false }

    companion object {
        /**
         * Le launcher peut-il être fermé au lancement d'un jeu ? Seulement sans tâche de fond en cours,
         * sans jeu en préparation et sans « commande après fermeture ».
         */
        fun quitIsSafe(backgroundTasks: Int, preparingGames: Int, postExitCommand: String?): Boolean =
            backgroundTasks == 0 && preparingGames == 0 && postExitCommand.isNullOrBlank()
    }
}
