/*
 * Serializable rule holding a list of exclude strings, empty when absent.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class ExtractRules(val exclude: List<String> = emptyList())
