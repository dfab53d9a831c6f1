package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.instances.Instance

/** What an upgrade run did. */
data class UpgradeResult(
    val instance: Instance,
    val installed: Int,
    val keptDisabled: Int,
    val leftOut: Int,
    val missingDependencies: List<String>,
    val blocked: List<String>,
)
