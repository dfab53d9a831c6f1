package com.allavel.launcher.features.discover.compare

/** The cost tiers in a fixed order, so a set of them reduces to its widest range. */
enum class CostTier { VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH }
