/*
 * A serializable count of completed items against a total, both defaulting to zero.
 */
package com.allavel.launcher.features.discover.languages

import kotlinx.serialization.Serializable

@Serializable
data class LanguageProgress(
    val done: Int = 0,
    val total: Int = 0,
)
