/*
 * Serializable loader enum; kotlinx.serialization writes each constant as its lowercase name
 * exactly.
 */
package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

@Serializable
enum class UsageLoader {
  vanilla, fabric, quilt, neoforge, forge, other
}
