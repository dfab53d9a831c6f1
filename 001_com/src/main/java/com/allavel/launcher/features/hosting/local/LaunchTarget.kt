/*
 * Serializable pair of optional jar and argsFile strings, each defaulting to null.
 */
package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.Serializable

@Serializable
data class LaunchTarget(
    val jar: String? = null,
    val argsFile: String? = null
)
