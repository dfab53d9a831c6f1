/*
 * Serializable scope of a mod: client only, server only, or both sides.
 */
package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

/** Portée d'un mod. */
@Serializable
enum class PackSide {
    CLIENT,
    SERVER,
    BOTH,
}
