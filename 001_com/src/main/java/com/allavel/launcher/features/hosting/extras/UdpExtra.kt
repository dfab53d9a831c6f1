package com.allavel.launcher.features.hosting.extras

import kotlinx.serialization.Serializable

/**
 * A UDP extra, holding the **local port** the service is bound to.
 *
 * [shareId] is the id of the extra's share, or null when there is none.
 */
@Serializable
data class UdpExtra(
  val localPort: Int,
  val shareId: String? = null,
)
