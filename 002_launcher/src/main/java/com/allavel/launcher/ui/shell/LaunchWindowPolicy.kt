package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.GameStartAction
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

/**
 * Decides how the host window reacts when games start and after they
 * have all ended. Pure state machine over the set of running games; the
 * actual hide/restore is left to the caller. Window actions are gated
 * behind [BetaFeature.TRAY].
 */
class LaunchWindowPolicy {
    private var actedOnWindow = false

    /** @param quitIsSafe Evaluated **only** when the close-after-launch
     *  setting is on and a new game just appeared. */
    fun onRunningChanged(
        previous: Set<String>,
        current: Set<String>,
        settings: LauncherSettings,
        traySupported: Boolean,
        quitIsSafe: () -> Boolean,
    ): WindowAction {
        // Only additions count as a start, so a change that merely removes games falls through to
        // the restore check. When one game starts and another ends in the same change, this branch
        // wins and no restore happens.
        val started = (current - previous).isNotEmpty()
        if (started) {
            if (!settings.isEnabled(BetaFeature.TRAY)) return WindowAction.NONE
            // Close-after-launch wins over the minimize/hide options below.
            if (settings.closeAfterLaunch && quitIsSafe()) return WindowAction.QUIT
            val action = when (settings.onGameStart) {
                GameStartAction.KEEP_OPEN -> WindowAction.NONE
                GameStartAction.MINIMIZE -> WindowAction.MINIMIZE
                GameStartAction.HIDE_TO_TRAY ->
                    if (traySupported) WindowAction.HIDE_TO_TRAY else WindowAction.MINIMIZE
            }
            // KEEP_OPEN leaves the latch unset, so the window is never restored when it was never
            // hidden or minimized.
            if (action != WindowAction.NONE) actedOnWindow = true
            return action
        }
        // Restore on actual empty: games ended and nothing's left
        // running. Not gated on settings.isEnabled(TRAY), because
        // actedOnWindow can only have become true while TRAY was enabled.
        if (current.isEmpty() && previous.isNotEmpty() && actedOnWindow) {
            // Clearing the latch makes the restore fire once per hide, not on every later empty
            // update.
            actedOnWindow = false
            return WindowAction.RESTORE
        }
        return WindowAction.NONE
    }

    /** The player reopened the window by other means — clear the
     *  "waiting to restore" latch so it doesn't pull the window back
     *  again once the games end. */
    fun userRestored() { actedOnWindow = false }

    companion object {
        // Quitting is safe only with no background tasks, no games being
        // prepared and no post-exit command left to run.
        fun quitIsSafe(backgroundTasks: Int, preparingGames: Int, postExitCommand: String?): Boolean =
            backgroundTasks == 0 && preparingGames == 0 && postExitCommand.isNullOrBlank()
    }
}

/** What the host does with the window after a change in the running games. */
enum class WindowAction { NONE, MINIMIZE, HIDE_TO_TRAY, RESTORE, QUIT }
