package com.allavel.launcher.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.library.DownloadsBadge
import com.allavel.launcher.i18n.localLanguage
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.icons.iconTint

@Composable
private fun Rail(context: FeatureContext) {
    val navigator = context.navigator
    val features = shownFeatures(context)
    // partition keeps each group in shownFeatures order, and any placement other than MAIN lands
    // in the footer.
    val (main, footer) = features.partition { it.placement == NavPlacement.MAIN }
    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        header = {
            // Vertical "wordmark" for the rail: the enzo logo mark on top, with
            // the bell directly beneath it.
            Image(
                imageVector = AllavelIcons.logo,
                contentDescription = null,
                modifier = Modifier.padding(vertical = 12.dp).size(36.dp),
            )
            InboxBell(context)
        },
    ) {
        // Main sections at the top, footer sections pushed to the bottom.
        main.forEach { RailEntry(context, it) }
        // Taking all leftover height here is what pins the footer group to the rail's bottom edge.
        Spacer(Modifier.weight(1f))
        footer.forEach { RailEntry(context, it) }
    }
}

/** One navigation-rail entry for a feature. */
@Composable
private fun RailEntry(context: FeatureContext, feature: Feature) {
    val navigator = context.navigator
    val selected = navigator.currentFeatureId == feature.id
    // Keyed on context and feature so recomposition reuses the same click lambda. The navigator is
    // read at click time.
    val onSelectFeature = remember(context, feature) {
        { context.navigator.selectSection(feature.id) }
    }
    NavigationRailItem(
        selected = selected,
        onClick = onSelectFeature,
        icon = { NavIcon(context, feature, selected) },
        label = { Text(feature.label(localLanguage.current), overflow = TextOverflow.Ellipsis, maxLines = 1) },
    )
}

/** The Library entry's icon is wrapped in the downloads badge; every other
 *  entry renders its icon untouched. */
@Composable
private fun NavIcon(context: FeatureContext, feature: Feature, selected: Boolean) {
    // Built once so the badged and plain branches render the same icon, with the tint taken from
    // whichever vector is shown.
    val icon = @Composable {
        Icon(
            imageVector = if (selected) feature.selectedIcon else feature.icon,
            contentDescription = null,
            tint = iconTint(if (selected) feature.selectedIcon else feature.icon),
        )
    }
    // Only the entry whose id matches LibraryFeature gets the badge.
    if (feature.id == LibraryFeature.id) DownloadsBadge(context) { icon() } else icon()
}
