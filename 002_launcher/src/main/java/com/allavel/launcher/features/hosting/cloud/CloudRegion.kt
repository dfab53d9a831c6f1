package com.allavel.launcher.features.hosting.cloud

/** A hosting region and whether it is currently operational. */
data class CloudRegion(val code: String, val operational: Boolean)
