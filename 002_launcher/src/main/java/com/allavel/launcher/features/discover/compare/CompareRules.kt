package com.allavel.launcher.features.discover.compare

import com.allavel.launcher.content.ProjectType
import kotlin.ranges.ClosedRange

/**
 * The pure rules of the comparator; no Compose anywhere, just data in and data out.
 */
object CompareRules {

    private val BEFORE = listOf("vanilla", "before", "without", "off", "disabled", "default", "no shader", "sin shader")
    private val AFTER = listOf("after", "with ", "enabled", " on", "shader")

    /** The two sides to compare: the "before" first and the "after" second, no matter in
     *  which order the author listed them. Null if there are fewer than two. */
    fun startPair(pictures: List<ComparePicture>): Pair<Int, Int>? {
        if (pictures.size < 2) return null
        // This is -1 when no picture reads as a "before".
        val before = pictures.indexOfFirst { p -> BEFORE.any { startPairText(p).contains(it) } }
        // This skips the "before" index, so one picture is never both sides.
        val after = pictures.indices.firstOrNull { i ->
            i != before && AFTER.any { startPairText(pictures[i]).contains(it) }
        }
        return when {
            before >= 0 && after != null -> before to after
            // With only a "before" found, the other side is the first other picture: before 0
            // gives (0, 1), before 2 gives (2, 0).
            before >= 0 -> before to (if (before == 0) 1 else 0)
            else -> 0 to 1
        }
    }

    /** The performance range this project's own tags declare; null if they declare none
     *  we recognise. */
    fun cost(type: ProjectType, categories: List<String>): ClosedRange<CostTier>? {
        // Matching ignores case; unknown tags and other project types give no tier.
        val tiers = categories.mapNotNull { c -> when (type) {
            ProjectType.SHADER -> when (c.lowercase()) {
                "potato" -> CostTier.VERY_LOW
                "low" -> CostTier.LOW
                "medium" -> CostTier.MEDIUM
                "high" -> CostTier.HIGH
                "screenshot" -> CostTier.VERY_HIGH
                else -> null
            }
            ProjectType.RESOURCE_PACK -> when (c.lowercase()) {
                "8x-", "16x" -> CostTier.LOW
                "32x" -> CostTier.MEDIUM
                "48x", "64x" -> CostTier.HIGH
                "128x", "256x", "512x+" -> CostTier.VERY_HIGH
                else -> null
            }
            else -> null
        } }
        // No recognised tags gives null. Otherwise the range runs from the lowest tag to the
        // highest, so "low" and "high" give LOW..HIGH.
        val min = tiers.minOrNull() ?: return null
        return min..tiers.max()
    }

    /**
     * Padding both ends with a space lets " on" and "with " match at the very start or end, so a
     * title of just "On" becomes " on " and counts.
     */
    private fun startPairText(p: ComparePicture) =
        " ${listOfNotNull(p.title, p.description).joinToString(" ").lowercase()} "
}
