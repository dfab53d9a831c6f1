package com.allavel.launcher.features.modules.runtime

/** A page with a title, an optional subtitle, action buttons and child nodes. */
data class PageNode(
    override val id: String,
    override val key: String?,
    val title: String,
    val subtitle: String?,
    val actions: List<ButtonNode>,
    val children: List<UiNode>,
) : UiNode
