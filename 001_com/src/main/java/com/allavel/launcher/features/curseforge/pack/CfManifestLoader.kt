/*
 * Serializable manifest loader entry; fields missing from the input decode as an empty id and
 * primary false.
 */
package com.allavel.launcher.features.curseforge.pack

import kotlinx.serialization.Serializable

@Serializable
data class CfManifestLoader(
    val id: String = "",
    val primary: Boolean = false
)
