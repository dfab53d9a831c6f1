package com.allavel.launcher.features.discover.compare

import com.allavel.launcher.content.ProjectType

/** Pure decision rules for the project image comparator (asset-free, unit-testable). */
object CompareRules {

  /**
   * Default split pair `(before, after)` of picture indices: the first picture whose
   * title/description reads as "before" (unshaded) and another one that reads as "after".
   * Falls back to positions `(0, 1)`.
   */
  fun startPair(pictures: List<ComparePicture>): Pair<Int, Int>? {
    if (pictures.size < 2) return null
    val before = pictures.indexOfFirst { BEFORE.any { m -> searchText(it).contains(m) } }
    // Skips the before index, so a "no shader" picture, which also contains "shader", is never
    // both.
    val after = pictures.indices.firstOrNull { it != before && AFTER.any { m -> searchText(pictures[it]).contains(m) } }
    return when {
      before >= 0 && after != null -> before to after
      // With no after-named picture, pair with position 0, or 1 when before is 0.
      before >= 0 -> before to (if (before == 0) 1 else 0) // before-named one first, any other second
      else -> 0 to 1
    }
  }

  /**
   * Cost band of a version from its categories ("quality tiers"). Shaders use their tier tag;
   * resource packs derive one from the resolution categories. Returns min..max across the
   * matching categories, or null when none match.
   */
  fun cost(type: ProjectType, categories: List<String>): ClosedRange<CostTier>? {
    val tiers = categories.mapNotNull { c ->
      val t = c.lowercase()
      when (type) {
        ProjectType.SHADER -> when (t) {
          "potato" -> CostTier.VERY_LOW
          "low" -> CostTier.LOW
          "medium" -> CostTier.MEDIUM
          "high" -> CostTier.HIGH
          "screenshot" -> CostTier.VERY_HIGH
          else -> null
        }
        ProjectType.RESOURCE_PACK -> when (t) {
          "8x-", "16x" -> CostTier.LOW
          "32x" -> CostTier.MEDIUM
          "48x", "64x" -> CostTier.HIGH
          "128x", "256x", "512x+" -> CostTier.VERY_HIGH
          else -> null
        }
        else -> null
      }
    }
    // Empty tiers return null here, so max never sees an empty list. E.g. ["low", "screenshot"]
    // gives LOW..VERY_HIGH.
    val lo = tiers.minOrNull() ?: return null
    return lo..tiers.max()
  }

  /**
   * Padding with spaces lets " on" and "with " match at either end, e.g. "shaders on" becomes "
   * shaders on ".
   */
  private fun searchText(p: ComparePicture): String =
    " ${listOfNotNull(p.title, p.description).joinToString(" ").lowercase()} "

  private val BEFORE = listOf("vanilla", "before", "without", "off", "disabled", "default", "no shader", "sin shader")
  private val AFTER = listOf("after", "with ", "enabled", " on", "shader")
}
