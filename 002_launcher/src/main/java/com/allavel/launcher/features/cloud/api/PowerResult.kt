package com.allavel.launcher.features.cloud.api

/** The result of a power request. */
data class PowerResult(val status: String?, val queued: Boolean, val message: String?)
