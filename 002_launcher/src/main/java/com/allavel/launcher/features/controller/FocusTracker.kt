package com.allavel.launcher.features.controller

/**
 * Holds the current focus owner and the action selecting it runs;
 * [onFocused] is the callback for newly focused items.
 */
private class FocusTracker(val onFocused: (String) -> Unit = {}) {
    // Both fields start null until a focus owner is recorded.
    var owner: Any? = null
    var action: (() -> Unit)? = null
}
