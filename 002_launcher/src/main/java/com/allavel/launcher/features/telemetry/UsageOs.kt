/*
 * Serializable operating-system enum, encoded by kotlinx.serialization under each lowercase
 * constant name.
 */
package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

@Serializable
enum class UsageOs {
  windows, macos, linux, other
}
