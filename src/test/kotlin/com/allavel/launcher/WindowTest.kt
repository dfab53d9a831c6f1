/*
 * Checks two pure decisions: LaunchWindowPolicy, which turns a change in the set of running
 * instance ids into a window action, and TitleBarMode.select, which picks the window decoration
 * from the OS, the saved setting and an optional override. The policy remembers whether it hid the
 * window, so its calls must come in the order a game start and exit happen.
 */
package com.allavel.launcher

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.GameStartAction
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import com.allavel.launcher.ui.shell.WindowAction
import com.allavel.launcher.ui.window.TitleBarMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** P1-05 tray policy and P1-06 title bar. */
class WindowTest {
    @Test
    fun `a game start hides the window to the tray, or minimises without one, and its exit restores it`() {
        // The tray beta must be on and the start action set to hide to tray, or the policy leaves
        // the window alone.
        val settings = LauncherSettings(
            betaFeatures = setOf(BetaFeature.TRAY.id), onGameStart = GameStartAction.HIDE_TO_TRAY,
        )
        val policy = LaunchWindowPolicy()
        // The arguments are the previous and new sets of running ids, the settings and whether a
        // tray is available; going from empty to {a} is a game start.
        assertEquals(WindowAction.HIDE_TO_TRAY, policy.onRunningChanged(emptySet(), setOf("a"), settings, true) { true })
        // When the last game exits, the window the policy hid is restored.
        assertEquals(WindowAction.RESTORE, policy.onRunningChanged(setOf("a"), emptySet(), settings, true) { true })
        // Without a tray, the same start minimises instead of hiding.
        assertEquals(WindowAction.MINIMIZE, policy.onRunningChanged(emptySet(), setOf("a"), settings, false) { true })
        // Brought back by the user while the game runs: nothing to restore at its exit.
        policy.userRestored()
        assertEquals(WindowAction.NONE, policy.onRunningChanged(setOf("a"), emptySet(), settings, false) { true })
        // Without the tray beta the window is left alone.
        assertEquals(WindowAction.NONE, policy.onRunningChanged(emptySet(), setOf("a"), LauncherSettings(), true) { true })
        // quitIsSafe holds for zero in both counts with a blank string, and not once the first
        // argument is 1.
        assertTrue(LaunchWindowPolicy.quitIsSafe(0, 0, " "))
        assertFalse(LaunchWindowPolicy.quitIsSafe(1, 0, null))
    }

    @Test
    fun `the title bar follows the system, the setting and the allavel titleBar property`() {
        // On Linux the setting decides when no override is given: off gives the undecorated bar,
        // on gives the system bar.
        assertEquals(TitleBarMode.UNDECORATED, TitleBarMode.select(OsFamily.LINUX, false, null))
        assertEquals(TitleBarMode.SYSTEM, TitleBarMode.select(OsFamily.LINUX, true, null))
        // The override is trimmed and its case ignored, so " Custom " picks the undecorated bar
        // over the setting.
        assertEquals(TitleBarMode.UNDECORATED, TitleBarMode.select(OsFamily.LINUX, true, " Custom "))
        assertEquals(TitleBarMode.SYSTEM, TitleBarMode.select(OsFamily.WINDOWS, false, "system"))
        // On macOS even an "undecorated" override gives the transparent title bar.
        assertEquals(TitleBarMode.MAC_TRANSPARENT, TitleBarMode.select(OsFamily.MACOS, false, "undecorated"))
    }
}
