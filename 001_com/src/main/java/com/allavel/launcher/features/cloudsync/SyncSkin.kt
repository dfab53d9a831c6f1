/*
 * Serializable skin record with name, variant and png strings; format defaults to 1.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

@Serializable
data class SyncSkin(
    val format: Int = 1,
    val name: String,
    val variant: String,
    val png: String,
)
