package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

/**
 * The updater store's session marker: the version of the session and whether
 * that session ended cleanly.
 */
@Serializable
data class SessionMarker(
    val version: String = "",
    val clean: Boolean = true,
)
