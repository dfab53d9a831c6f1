/*
 * Pairs one SharedSummary with one SharedVersion as an immutable data value.
 */
package com.allavel.launcher.features.sharedinstances

data class SharedPreview(val summary: SharedSummary, val version: SharedVersion)
