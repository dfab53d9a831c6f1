package com.allavel.launcher.content

import kotlin.comparisons.compareValues

/** Orders sources by ascending precedence. */
class ContentSourcePrecedenceComparator : Comparator<ContentSource> {
    /**
     * Lower precedence sorts first; equal precedences tie, so a stable sort keeps their input
     * order.
     */
    override fun compare(a: ContentSource, b: ContentSource): Int =
        compareValues(a.precedence, b.precedence)
}
