package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

/** How the application was installed. */
@Serializable
enum class UsageInstaller { standard, flatpak, rpm, appimage, other }
