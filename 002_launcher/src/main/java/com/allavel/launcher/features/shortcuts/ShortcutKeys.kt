package com.allavel.launcher.features.shortcuts

import androidx.compose.ui.input.key.Key
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.i18n.Tr

/**
 * Pure mapping from a platform-neutral [KeyStroke] to the [ShortcutAction] it triggers,
 * or null. The primary shortcut modifier is platform-convention-aware: Cmd on macOS,
 * Ctrl elsewhere. The modifier can be passed in but defaults to the running OS.
 *
 * Two flavours: [matchPreview] for the modifier shortcuts, [matchBubble] for
 * presses without any modifier.
 */
class ShortcutKeys(private val mac: Boolean = Platform.current.os == OsFamily.MACOS) {

    /**
     * List order sets the section number: Key.One is index 0, giving Section(1). There is no zero
     * key, so Cmd/Ctrl+0 matches nothing.
     */
    private val digits = listOf(
        Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
        Key.Six, Key.Seven, Key.Eight, Key.Nine,
    )

    /**
     * True only for the primary modifier alone. Shift, Alt or the other platform's modifier held
     * as well makes it false, so Ctrl+Shift+K yields null.
     */
    private fun withMod(s: KeyStroke): Boolean =
        !s.shift && !s.alt && if (mac) s.meta && !s.ctrl else s.ctrl && !s.meta

    /** Shortcuts that require the platform primary modifier. */
    fun matchPreview(s: KeyStroke): ShortcutAction? = when {
        withMod(s) && s.key == Key.K -> ShortcutAction.Palette
        withMod(s) && s.key == Key.N -> ShortcutAction.NewInstance
        withMod(s) && s.key == Key.Comma -> ShortcutAction.Settings
        withMod(s) && s.key == Key.S -> ShortcutAction.Skins
        withMod(s) && s.key == Key.Slash -> ShortcutAction.Help
        withMod(s) && s.key == Key.R -> ShortcutAction.Refresh
        // Cmd/Ctrl+1…9 → the nth section of the navigation.
        withMod(s) && s.key in digits -> ShortcutAction.Section(digits.indexOf(s.key) + 1)
        // Same digits on the number pad, which produce the separate keypad Key.NumPad1… codes.
        withMod(s) && s.key in numPad -> ShortcutAction.Section(numPad.indexOf(s.key) + 1)
        else -> null
    }

    /**
     * Same order as digits, so NumPad3 is index 2 and gives Section(3). Like every property, it is
     * set during construction, before any call to matchPreview.
     */
    private val numPad = listOf(
        Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5,
        Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
    )

    /** Shortcuts pressed without any modifier. */
    fun matchBubble(s: KeyStroke): ShortcutAction? = when {
        // Any held modifier makes plain false, so Shift+F5 matches nothing. Refresh is also
        // reached with Cmd/Ctrl+R in matchPreview, and helpRows lists both.
        s.plain && s.key == Key.F5 -> ShortcutAction.Refresh
        s.plain && s.key == Key.Escape -> ShortcutAction.Back
        s.plain && s.key == Key.F1 -> ShortcutAction.Help
        else -> null
    }

    private val KeyStroke.plain: Boolean
        get() = !ctrl && !meta && !shift && !alt

    /** Display label of the primary modifier: "⌘" on macOS, "Ctrl" elsewhere. */
    val modLabel: String get() = if (mac) "⌘" else "Ctrl"

    /** The help dialog's list: key label paired with its description. */
    fun helpRows(): List<Pair<String, Tr>> = listOf(
        "$modLabel+K" to ShortcutStrings.helpPalette,
        "$modLabel+N" to ShortcutStrings.helpNewInstance,
        "$modLabel+," to ShortcutStrings.helpSettings,
        "$modLabel+S" to ShortcutStrings.helpSkins,
        "$modLabel+1 … 9" to ShortcutStrings.helpSections,
        "F5 / $modLabel+R" to ShortcutStrings.helpRefresh,
        "Esc" to ShortcutStrings.helpBack,
        "$modLabel+/ · F1" to ShortcutStrings.helpHelp,
    )
}
