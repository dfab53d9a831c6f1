/*
 * Ties a path to a CurseForge project and file, with its SHA-1, fingerprint and size; flags
 * default to 0, with no bits set.
 */
package com.allavel.launcher.features.modpacks.enzpack

data class EnzCurseForgeRef(val path: String, val projectId: Int, val fileId: Int, val sha1: String, val fingerprint: Long, val size: Long, val flags: Int = 0)
