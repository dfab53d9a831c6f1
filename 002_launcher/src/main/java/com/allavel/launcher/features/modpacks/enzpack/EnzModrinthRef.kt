/*
 * Ties a path to a Modrinth project and version, with its SHA-512 and size; flags default to 0.
 */
package com.allavel.launcher.features.modpacks.enzpack

data class EnzModrinthRef(val path: String, val projectId: String, val versionId: String, val sha512: String, val size: Long, val flags: Int = 0)
