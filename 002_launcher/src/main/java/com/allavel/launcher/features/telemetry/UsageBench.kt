/*
 * Serializable enum of benchmark outcomes; kotlinx serialization writes each constant by its name.
 */
package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

@Serializable
enum class UsageBench { worse, same, up_5, up_15, up_30, up_50 }
