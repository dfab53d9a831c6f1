/*
 * Orders content updates by the latest version's project title, ignoring case by comparing
 * lowercased titles.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentUpdate

class UpdateTitleComparator : Comparator<ContentUpdate> {
    override fun compare(a: ContentUpdate, b: ContentUpdate): Int =
        compareValues(a.latest.projectTitle.lowercase(), b.latest.projectTitle.lowercase())
}
