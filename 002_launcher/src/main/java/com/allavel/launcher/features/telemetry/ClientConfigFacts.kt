/*
 * Holds client config facts: usage modules, empty by default, and a telemetry flag, on by default.
 */
package com.allavel.launcher.features.telemetry

data class ClientConfigFacts(
    val modules: List<UsageModule> = emptyList(),
    val telemetry: Boolean = true,
)
