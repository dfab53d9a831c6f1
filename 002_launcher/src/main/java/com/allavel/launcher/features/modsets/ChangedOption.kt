package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/** An option's value before and after a change. */
@Serializable
data class ChangedOption(val before: String, val after: String)
