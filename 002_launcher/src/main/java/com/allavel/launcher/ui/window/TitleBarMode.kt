package com.allavel.launcher.ui.window

import com.allavel.launcher.core.platform.OsFamily

/**
 * Which title bar to draw for the current OS, or how to leave it to the system.
 *
 * - [WINDOWS_CUSTOM]: our own caption with window buttons (Windows).
 * - [UNDECORATED]: no OS decorations (Linux); our own bar with window buttons.
 * - [MAC_TRANSPARENT]: our bar under the native traffic lights (macOS), without our window buttons.
 * - [SYSTEM]: no bar — the OS title bar is used instead.
 */
enum class TitleBarMode {
    SYSTEM,
    WINDOWS_CUSTOM,
    UNDECORATED,
    MAC_TRANSPARENT,
    ;

    /** Whether our custom bar is drawn at all (i.e. the OS title bar is NOT used). */
    val drawsBar: Boolean get() = this != SYSTEM

    /** Whether the bar shows our window buttons. */
    val hasButtons: Boolean get() = this == WINDOWS_CUSTOM || this == UNDECORATED

    companion object {
        /**
         * Selects the bar for [os].
         *
         * @param useSystemTitleBar the user's "use system title bar" toggle.
         * @param override optional override value:
         *   - `"custom"` forces our platform bar even if the toggle is on;
         *   - `"system"` forces the OS title bar;
         *   - `"undecorated"` forces [UNDECORATED], except on macOS where [MAC_TRANSPARENT] is kept.
         */
        fun select(os: OsFamily, useSystemTitleBar: Boolean, override: String? = null): TitleBarMode {
            // This is exhaustive over OsFamily, so a new family needs its own mapping here.
            val custom = when (os) {
                OsFamily.WINDOWS -> WINDOWS_CUSTOM
                // macOS never gets UNDECORATED, even through the "undecorated" override.
                OsFamily.MACOS -> MAC_TRANSPARENT
                OsFamily.LINUX -> UNDECORATED
            }
            // The override is trimmed and lowercased, so " System " matches. Null or unknown
            // values fall through to the user toggle.
            when (override?.trim()?.lowercase()) {
                "custom" -> return custom
                "system" -> return SYSTEM
                "undecorated" -> return if (os == OsFamily.MACOS) MAC_TRANSPARENT else UNDECORATED
            }
            // With no recognized override, the user toggle alone picks between the OS bar and the
            // platform bar.
            return if (useSystemTitleBar) SYSTEM else custom
        }
    }
}
