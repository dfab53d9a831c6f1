/*
 * Immutable data for one list row: a title, with optional subtitle, icon, trailing node and click
 * handler.
 */
package com.allavel.launcher.features.modules.runtime

data class ListItemModel(
    val id: String,
    val key: String,
    val title: String,
    val subtitle: String?,
    val icon: String?,
    val trailing: UiNode?,
    val onClick: HandlerRef?,
) {}
