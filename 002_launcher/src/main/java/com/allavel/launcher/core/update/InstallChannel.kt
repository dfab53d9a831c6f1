/*
 * Models the launcher's install channels as a closed set of cases, some carrying a Flatpak app id
 * or an AppImage path.
 */
package com.allavel.launcher.core.update

import java.nio.file.Path

/** Describes how the launcher is installed. */
sealed interface InstallChannel {
    /**
     * Each of the four cases returns a different constant lowercase name.
     */
    val id: String

    data object Standard : InstallChannel {
        override val id = "standard"
    }

    data class Flatpak(val appId: String) : InstallChannel {
        override val id = "flatpak"
    }

    data object Rpm : InstallChannel {
        override val id = "rpm"
    }

    data class AppImage(val file: Path) : InstallChannel {
        override val id = "appimage"
    }
}
