package com.allavel.launcher.features.discover.languages

import kotlinx.serialization.Serializable

/** Progress counter: [done] out of [total]. */
@Serializable
data class LanguageProgress(val done: Int = 0, val total: Int = 0)
