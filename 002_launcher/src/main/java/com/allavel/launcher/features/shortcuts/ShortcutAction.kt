package com.allavel.launcher.features.shortcuts

/** What a trigger does. */
sealed interface ShortcutAction {
    /**
     * Argument-free actions are data objects: one instance each, with readable toString and
     * exhaustive when matching.
     */
    data object Palette : ShortcutAction
    data object Back : ShortcutAction

    /** Open a top-level section by its index. */
    data class Section(val index: Int) : ShortcutAction

    data object Refresh : ShortcutAction
    data object NewInstance : ShortcutAction
    data object Settings : ShortcutAction
    data object Help : ShortcutAction

    /** The skin browser. */
    data object Skins : ShortcutAction
}
