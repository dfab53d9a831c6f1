/*
 * Result of preparing one target: its instance, loader version and installed and left-out counts.
 */
package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.instances.Instance

data class PreparedTarget(
    val instance: Instance,
    val loaderVersion: String?,
    val installed: Int,
    val leftOut: Int,
)
