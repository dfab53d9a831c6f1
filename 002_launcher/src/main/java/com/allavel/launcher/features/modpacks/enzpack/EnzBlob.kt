/*
 * Describes one blob by its SHA-256 digest and its size in bytes.
 */
package com.allavel.launcher.features.modpacks.enzpack

data class EnzBlob(val sha256: String, val size: Long)
