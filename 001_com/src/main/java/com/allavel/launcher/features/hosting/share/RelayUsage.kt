/*
 * Serializable count of tunnels and agents, each defaulting to zero when absent.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

@Serializable
data class RelayUsage(val tunnels: Int = 0, val agents: Int = 0)
