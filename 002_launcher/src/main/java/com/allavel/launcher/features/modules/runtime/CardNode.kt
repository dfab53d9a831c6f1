/*
 * Immutable card element of the UI node tree, holding nested child nodes and an optional click
 * handler.
 */
package com.allavel.launcher.features.modules.runtime

data class CardNode(
    override val id: String,
    override val key: String?,
    val title: String?,
    val subtitle: String?,
    val row: Boolean,
    val children: List<UiNode>,
    val onClick: HandlerRef?,
) : UiNode
