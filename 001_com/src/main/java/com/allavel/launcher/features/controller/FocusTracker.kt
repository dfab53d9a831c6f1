package com.allavel.launcher.features.controller

/**
 * Holds the focus callback together with the current action and its owner.
 */
class FocusTracker(
    val onFocused: (String) -> Unit = {},
) {
    // Both start null; nothing here keeps action and owner in step.
    var action: (() -> Unit)? = null
    var owner: Any? = null
}
