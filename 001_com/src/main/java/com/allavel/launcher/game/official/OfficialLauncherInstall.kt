package com.allavel.launcher.game.official

/** How the official Minecraft Launcher is installed, which decides how it is opened. */
enum class OfficialLauncherKind { MICROSOFT_STORE, WINDOWS_EXE, MAC_APP, LINUX_BINARY, FLATPAK, CUSTOM }

/** A found official launcher: its [kind] and [location] (a path, a Store app id or a Flatpak id). */
data class OfficialLauncherInstall(
    val kind: OfficialLauncherKind,
    val location: String,
)
