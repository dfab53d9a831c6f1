package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

/**
 * One named address inside a profile code.
 *
 * The [transport] defaults to `tcp` and is omitted from the encoded form when
 * it has that default value.
 */
@Serializable
data class RelayAddress(
    val kind: String,
    val address: String,
    val transport: String = "tcp",
)
