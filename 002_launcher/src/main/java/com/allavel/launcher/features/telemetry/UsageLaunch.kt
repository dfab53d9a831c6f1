package com.allavel.launcher.features.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The descriptor of a single game launch.
 */
@Serializable
internal data class UsageLaunch(
  /** Minecraft version. */
  @SerialName("mc_version") val mcVersion: String,
  val loader: UsageLoader,
  /** True for a client launch. */
  val client: Boolean,
  /** The client modules reported for this launch (may be empty). */
  val modules: List<UsageModule>,
  /** True when the session crashed. */
  val crashed: Boolean,
  /** The crash category, if one is known. */
  val crash: UsageCrash? = null,
  /** True when the player set their own performance options. */
  @SerialName("perf_set") val perfSet: Boolean,
  /** Benchmark summary, if one is available. */
  val bench: UsageBench? = null,
)
