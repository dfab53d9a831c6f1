package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * A crash waiting to be handled. Crashes with the same fingerprint are counted together.
 */
@Serializable
data class PendingCrash(
  val fingerprint: String,
  val kind: String,
  val exception: String,
  val frames: List<String>,
  val count: Int,
)
