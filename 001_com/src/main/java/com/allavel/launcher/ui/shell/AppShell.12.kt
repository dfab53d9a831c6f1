package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allavel.launcher.ui.components.DropdownMenu

// Content of the bottom navigation bar: one item per visible feature, plus a "more" item
// that opens a dropdown with the overflow features when there are any.
@Composable
private fun RowScope.bottomBarItems(
    visible: List<Feature>,
    overflow: List<Feature>,
    navigator: Navigator,
    context: FeatureContext,
    moreOpen: MutableState<Boolean>,
) {
    // Items appear in the order of visible.
    visible.forEach { feature ->
        val selected = navigator.currentFeatureId == feature.id
        NavigationBarItem(
            selected = selected,
            onClick = remember(navigator, feature) { { navigator.selectSection(feature.id) } },
            icon = { featureIcon(context, feature, selected) },
            label = { featureLabel(feature) },
        )
    }
    if (overflow.isNotEmpty()) {
        // The "more" item counts as selected while one of the overflow features is shown.
        NavigationBarItem(
            selected = overflow.any { it.id == navigator.currentFeatureId },
            onClick = remember { { setMoreOpen(moreOpen, true) } },
            icon = { overflowItemIcon(moreOpen, overflow, navigator) },
            label = { Text("More") },
        )
    }
}

// Icon of the "more" item; the dropdown is anchored to it.
@Composable
private fun overflowItemIcon(
    moreOpen: MutableState<Boolean>,
    overflow: List<Feature>,
    navigator: Navigator,
) {
    // The Box wraps the icon so the dropdown below is positioned against the "more" icon rather
    // than the whole bar.
    Box {
        // No content description, since the item's "More" label already names it.
        Icon(Icons.Outlined.MoreHoriz, contentDescription = null)
        // The menu is shown while moreOpen is true; a dismiss request sets it back to false, so
        // moreOpen alone decides visibility.
        DropdownMenu(
            expanded = isMoreOpen(moreOpen),
            onDismissRequest = remember { { setMoreOpen(moreOpen, false) } },
        ) {
            // this is the dropdown's own scope, passed on so the overflow entries are emitted
            // inside the menu.
            overflowMenuContent(overflow, navigator, moreOpen, this)
        }
    }
}

@Composable
private fun bottomBarUpdate(context: FeatureContext) {
    BottomBar(context)
}
