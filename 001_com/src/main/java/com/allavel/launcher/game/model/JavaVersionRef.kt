/*
 * Serializable Java runtime reference; missing fields decode as jre-legacy and 8.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class JavaVersionRef(
    val component: String = "jre-legacy",
    val majorVersion: Int = 8,
)
