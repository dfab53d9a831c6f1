package com.allavel.launcher.features.discover.conflicts

import com.allavel.launcher.i18n.Tr

/**
 * One conflict family: mods that fill the same niche and shouldn't be installed together.
 *
 * @param id stable group id.
 * @param why one plain line on why the group overlaps.
 * @param slugs provider slugs, any of which counts as a member of the group.
 */
data class ConflictGroup(
    val id: String,
    val why: Tr,
    val slugs: Set<String>,
)
