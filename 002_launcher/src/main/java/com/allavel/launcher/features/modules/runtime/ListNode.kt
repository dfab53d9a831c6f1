/*
 * A UiNode with a nullable key, holding list row models and an optional emptyText string.
 */
package com.allavel.launcher.features.modules.runtime

data class ListNode(
    override val id: String,
    override val key: String?,
    val items: List<ListItemModel>,
    val emptyText: String?,
) : UiNode
