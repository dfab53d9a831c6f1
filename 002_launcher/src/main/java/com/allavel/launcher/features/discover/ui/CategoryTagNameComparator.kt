/*
 * Orders category tags ascending by the natural ordering of their names.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.CategoryTag
import kotlin.comparisons.compareValues

internal class CategoryTagNameComparator : Comparator<CategoryTag> {
    /**
     * Equal names return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: CategoryTag, b: CategoryTag): Int = compareValues(a.name, b.name)
}
