package com.allavel.launcher.features.restorepoints

/** The settings the feature reads. */
data class RestorePointRules(val enabled: Boolean, val automatic: Boolean, val keep: Int)
