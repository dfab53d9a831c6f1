/*
 * Lists the theme choices: follow the system, or always light or dark.
 */
package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
