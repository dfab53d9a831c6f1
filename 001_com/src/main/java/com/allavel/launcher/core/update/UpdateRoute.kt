package com.allavel.launcher.core.update

/** How an update reaches this install, decided by its [InstallChannel]. */
enum class UpdateRoute {
    /** The launcher downloads and runs the installer. */
    INSTALLER,

    /** A package manager (Flatpak) updates it; the launcher only shows the command. */
    PACKAGE_MANAGER,

    /** The launcher can only offer a download link (an RPM, an AppImage it cannot write). */
    DOWNLOAD_LINK,

    /** The launcher swaps the AppImage file in place. */
    REPLACE_APPIMAGE,
}
