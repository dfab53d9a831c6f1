/*
 * Immutable record of one installed instance; sha1 and fingerprint are nullable.
 */
package com.allavel.launcher.features.ratings

import com.allavel.launcher.game.loaders.LoaderType

data class InstalledCopy(
  val instanceName: String,
  val mcVersion: String,
  val loader: LoaderType,
  val sha1: String?,
  val fingerprint: Long?,
)
