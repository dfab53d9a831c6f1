/*
 * Serializable entry in which only fileId is required; fields absent from decoded input default to
 * empty strings, releaseType 1 and null modLoader.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfFileIndex(
    val gameVersion: String = "",
    val fileId: Int,
    val filename: String = "",
    val releaseType: Int = 1,
    val modLoader: Int? = null,
)
