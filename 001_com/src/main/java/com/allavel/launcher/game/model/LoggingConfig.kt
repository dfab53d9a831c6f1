/*
 * Serializable logging settings: argument and file must be present when decoding, while type may
 * be omitted.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class LoggingConfig(
    val argument: String,
    val file: LogFile,
    val type: String? = null
)
