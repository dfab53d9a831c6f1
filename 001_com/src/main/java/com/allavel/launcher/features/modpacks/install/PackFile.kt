/*
 * Describes one pack file for kotlinx serialization; missing project and override fields decode as
 * null and false.
 */
package com.allavel.launcher.features.modpacks.install

import kotlinx.serialization.Serializable

@Serializable
data class PackFile(
    val path: String,
    val sha1: String,
    val project: String? = null,
    val override: Boolean = false,
)
