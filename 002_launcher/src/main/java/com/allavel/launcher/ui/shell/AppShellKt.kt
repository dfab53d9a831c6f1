package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.icons.iconTint

// The bottom navigation bar's items: one per visible feature, plus a "more"
// item whose dropdown lists the overflow features.

@Composable
private fun RowScope.bottomBarItems(
    visible: List<Feature>,
    overflow: List<Feature>,
    navigator: Navigator,
    ctx: FeatureContext,
    moreOpenState: MutableState<Boolean>,
) {
    // The open flag is owned by the caller, so setting moreOpen here updates the caller's state.
    var moreOpen by moreOpenState

    visible.forEach { feature ->
        val isSelected = navigator.currentFeatureId == feature.id
        NavigationBarItem(
            selected = isSelected,
            onClick = { navigator.selectSection(feature.id) },
            icon = { NavIcon(ctx, feature, isSelected) },
            label = {
                Text(
                    feature.label(LocalLanguage.current),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }

    // Overflow bucket — only shown when there are hidden features.
    if (overflow.isNotEmpty()) {
        // Highlights the "more" item while the current section is one of the hidden features, so
        // the bar still shows a selection when the active feature is not among the visible items.
        val overflowSelected = overflow.any { it.id == navigator.currentFeatureId }
        // Tapping only opens the menu. Navigation happens when a menu entry is picked.
        NavigationBarItem(
            selected = overflowSelected,
            onClick = { moreOpen = true },
            icon = {
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        imageVector = Icons.Outlined.MoreHoriz,
                        contentDescription = null,
                    )
                    // Placed inside the icon's Box so the menu anchors to the "more" icon instead
                    // of the whole bar item.
                    DropdownMenu(
                        expanded = moreOpen,
                        onDismissRequest = { moreOpen = false },
                    ) {
                        // Each entry closes the menu before navigating, so it does not stay open
                        // over the new section.
                        overflow.forEach { feature ->
                            DropdownMenuItem(
                                text = {
                                    Text(feature.label(LocalLanguage.current))
                                },
                                onClick = {
                                    moreOpen = false
                                    navigator.selectSection(feature.id)
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = feature.icon,
                                        contentDescription = null,
                                        tint = iconTint(feature.icon),
                                    )
                                },
                            )
                        }
                    }
                }
            },
            label = { },
        )
    }
}
