/*
 * Immutable value pairing referenced and stored counts with a nullable loader version.
 */
package com.allavel.launcher.features.modpacks.enzpack

data class EnzpackSummary(val referenced: Int, val stored: Int, val loaderVersion: String?)
