package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.core.platform.OsFamily

data class PanelDevice(
    val name: String,
    val platform: String,
    val appVersion: String,
) {
    companion object {
        /** Maps the OS family to the platform string the panel expects. */
        fun platformOf(os: OsFamily): String = when (os) {
            OsFamily.WINDOWS -> "windows"
            OsFamily.MACOS -> "macos"
            OsFamily.LINUX -> "linux"
        }
    }
}
