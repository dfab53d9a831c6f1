/*
 * Serializable holder for an optional client logging configuration; an absent client key decodes
 * as null.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class Logging(
    val client: LoggingConfig? = null
)
