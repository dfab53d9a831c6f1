/*
 * Holds one palette result: a title, a Tr kind, a nullable detail and a target.
 */
package com.allavel.launcher.features.shortcuts

import com.allavel.launcher.i18n.Tr

data class PaletteEntry(
    val title: String,
    val kind: Tr,
    val detail: String?,
    val target: PaletteTarget,
)
