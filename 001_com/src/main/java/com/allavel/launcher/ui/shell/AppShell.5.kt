package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.SidebarDownloads

/** Bottom of the sidebar: downloads, running games, footer entries and the account area. */
@Composable
private fun SidebarBottom(context: FeatureContext, footer: List<Feature>) {
    // These calls emit straight into the caller's layout in call order, so reordering them
    // reorders the sidebar.
    SidebarDownloads(context)
    RunningGames(context)
    // Footer entries sit 2dp apart in their own Column; an empty footer list leaves that Column
    // empty.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        footer.forEach { feature ->
            DrawerEntry(context, feature)
        }
    }
    // Keeps the account area 8dp clear of the footer entries.
    Spacer(Modifier.height(8.dp))
    AccountArea(context, expanded = false)
}

/** Pops the navigator when the mouse back button is pressed. */
private fun onBackPointerEvent(
    navigator: Navigator,
    @Suppress("UNUSED_PARAMETER") scope: AwaitPointerEventScope,
    event: PointerEvent
) { if (event.buttons.isBackPressed) navigator.pop() }
