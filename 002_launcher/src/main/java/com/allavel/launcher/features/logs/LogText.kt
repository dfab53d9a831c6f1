package com.allavel.launcher.features.logs

/**
 * A log loaded for display: [text] is ready to render, and [truncated] tells whether it was cut.
 */
data class LogText(
    val text: String,
    val truncated: Boolean,
)
