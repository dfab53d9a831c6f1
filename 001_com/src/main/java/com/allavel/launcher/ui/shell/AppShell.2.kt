package com.allavel.launcher.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.theme.extended

@Composable
private fun Sidebar(context: FeatureContext, modifier: Modifier) {
    // partition keeps the shown order within each group, and every placement other than MAIN lands
    // in the footer.
    val (main, footer) = context.shownFeatures().partition { it.placement == NavPlacement.MAIN }
    BoxWithConstraints(
        modifier =
            modifier
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        sidebarContent(context, main, footer)
    }
}

@Composable
private fun BoxWithConstraintsScope.sidebarContent(
    context: FeatureContext,
    main: List<Feature>,
    footer: List<Feature>,
) {
    // Each of top and bottom padding is the larger of the box's minimum height and 16.dp: a
    // minHeight of 0.dp gives 16.dp, and 24.dp gives 24.dp.
    val minOf16 = if (this.minHeight >= 16.dp) this.minHeight else 16.dp
    // SpaceBetween pins the main group to the top and the footer group to the bottom; the column
    // fills the full height so that gap exists.
    Column(
        modifier =
            Modifier
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(vertical = minOf16),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            main.forEach { feature -> DrawerEntry(context, feature) }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            footer.forEach { feature -> DrawerEntry(context, feature) }
        }
    }
}

@Composable
private fun DrawerEntry(context: FeatureContext, feature: Feature) {
    // Selection is decided only by id equality with the navigator's current feature.
    val selected = context.navigator.currentFeatureId == feature.id
    Box {
        // The unselected container is fully transparent, so the sidebar's own background shows
        // through behind unselected entries.
        NavigationDrawerItem(
            label = { drawerLabel(feature) },
            selected = selected,
            onClick = { context.navigator.selectSection(feature.id) },
            modifier = Modifier.height(44.dp),
            icon = { drawerIcon(selected, feature) },
            shape = MaterialTheme.shapes.medium,
            colors =
                NavigationDrawerItemDefaults.colors(
                    selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                    unselectedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0f),
                ),
        )
        // Accent bar marking the selected entry
        if (selected) {
            // Drawn after the item so it sits on top, vertically centred at the start edge: 18.dp
            // tall inside the 44.dp entry.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 2.dp)
                        .width(3.dp)
                        .height(18.dp)
                        .background(MaterialTheme.extended.accent, RoundedCornerShape(2.dp)),
            )
        }
    }
}

@Composable
private fun drawerLabel(feature: Feature) {
    Column {
        Text(
            text = stringResource(feature.labelRes),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // With no sub-label, the entry shows the single label line.
        feature.subLabelRes?.let { sub ->
            Text(text = stringResource(sub), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun drawerIcon(selected: Boolean, feature: Feature) {
    Icon(
        imageVector = if (selected) feature.iconSelected else feature.iconUnselected,
        contentDescription = stringResource(feature.labelRes),
        modifier = Modifier.size(20.dp),
    )
}
