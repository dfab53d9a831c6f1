package com.allavel.launcher.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.features.library.DownloadsBadge
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.ui.icons.AllavelIcons

@Composable
private fun NavIcon(context: FeatureContext, feature: Feature, selected: Boolean) {
    // The icon is wrapped in a lambda so the same content can be drawn bare or inside the
    // downloads badge.
    val icon: @Composable () -> Unit = {
        val sel = feature.selectedIcon ?: feature.icon
        TintedIcon(if (selected) sel else feature.icon, contentDescription = feature.title)
    }
    // Only the Library entry carries the downloads badge.
    if (feature.id == LibraryFeature.id) {
        DownloadsBadge(context) { icon() }
    } else {
        icon()
    }
}

// ───────── Compact (top bar + bottom bar) ─────────

@Composable
private fun CompactTopBar(context: FeatureContext) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(AllavelIcons.logo, null, Modifier.size(28.dp)); Spacer(Modifier.width(10.dp))
        Text("Allavel", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        InboxBell(context)
        AccountArea(context, true)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BottomBar(context: FeatureContext) {
    val navigator = context.navigator
    // sortedBy is stable, so MAIN features move to the front in their original order and all
    // others follow, also in order.
    val features = shownFeatures(context).sortedBy { if (it.placement == NavPlacement.MAIN) 0 else 1 }
    // Up to five features all go in the bar; with six or more only the first four do. For example,
    // seven features put four in the bar and three in the More sheet.
    val visible = if (features.size <= 5) features else features.take(4)
    // This holds whatever did not fit in the bar, and is empty when five or fewer features exist.
    val overflow = features - visible.toSet()
    // remember keeps the sheet's open state across recompositions of the bar.
    var moreOpen by remember { mutableStateOf(false) }
    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        visible.forEach { f ->
            val selected = navigator.current.value == f.id
            NavigationBarItem(selected = selected, onClick = { navigator.go(f.id) },
                icon = { NavIcon(context, f, selected) }, label = { Text(f.title) })
        }
        if (overflow.isNotEmpty() || true) {
            NavigationBarItem(selected = false, onClick = { moreOpen = true },
                icon = { TintedIcon(AllavelIcons.More, "More") }, label = { Text("More") })
        }
        // "More" sheet lists the overflow items.
        if (moreOpen) {
            ModalBottomSheet(onDismissRequest = { moreOpen = false }) {
                overflow.forEach { f ->
                    Row(
                        Modifier.fillMaxWidth().clickable { moreOpen = false; navigator.go(f.id) }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        TintedIcon(f.icon, f.title)
                        Column { Text(f.title, style = MaterialTheme.typography.bodyLarge); Text(f.subtitle, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                // This adds empty space below the last sheet row.
                Box(Modifier.padding(16.dp))
            }
        }
    }
}
