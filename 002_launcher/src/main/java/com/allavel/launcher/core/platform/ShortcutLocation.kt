package com.allavel.launcher.core.platform

/** Where a shortcut is placed. */
enum class ShortcutLocation { DESKTOP, APP_MENU }
