package com.allavel.launcher.features.modules.runtime

/** A progress bar, determinate or indeterminate, optionally with a label. */
data class ProgressNode(
    override val id: String,
    override val key: String?,
    val value: Double?,
    val label: String?,
) : UiNode
