/*
 * Install result pairing a nullable file string with a pending flag.
 */
package com.allavel.launcher.features.cloud.api

data class AddonInstall(
    val file: String?,
    val pending: Boolean,
)
