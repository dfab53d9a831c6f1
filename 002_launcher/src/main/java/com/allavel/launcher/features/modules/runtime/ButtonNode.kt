/*
 * Describes a button as a UiNode value, with its click given as a HandlerRef rather than a
 * function.
 */
package com.allavel.launcher.features.modules.runtime

data class ButtonNode(
    override val id: String,
    override val key: String?,
    val label: String,
    val variant: String,
    val icon: String?,
    val disabled: Boolean,
    val onClick: HandlerRef,
) : UiNode
