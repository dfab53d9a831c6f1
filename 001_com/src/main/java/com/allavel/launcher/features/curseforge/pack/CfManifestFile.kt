/*
 * Serializable manifest file entry; fields missing from the input decode as IDs 0 and required
 * true.
 */
package com.allavel.launcher.features.curseforge.pack

import kotlinx.serialization.Serializable

@Serializable
data class CfManifestFile(
    val projectID: Int = 0,
    val fileID: Int = 0,
    val required: Boolean = true
)
