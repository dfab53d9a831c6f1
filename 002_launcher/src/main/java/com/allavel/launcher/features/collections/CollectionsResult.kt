package com.allavel.launcher.features.collections

import com.allavel.launcher.core.modrinth.ModrinthCollection

/**
 * A list of Modrinth collections, together with whether it was limited to
 * public collections only.
 */
data class CollectionsResult(
  val collections: List<ModrinthCollection>,
  val publicOnly: Boolean,
)
