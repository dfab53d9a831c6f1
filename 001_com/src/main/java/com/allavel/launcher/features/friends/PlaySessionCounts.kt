/*
 * Serializable tally of invitee replies; each count defaults to zero when absent.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class PlaySessionCounts(
    val yes: Int = 0,
    val maybe: Int = 0,
    val no: Int = 0,
    val pending: Int = 0,
)
