/*
 * UI node carrying an optional numeric value and an optional label for progress.
 */
package com.allavel.launcher.features.modules.runtime

data class ProgressNode(
    override val id: String,
    override val key: String?,
    val value: Double?,
    val label: String?) : UiNode
