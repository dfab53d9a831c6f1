package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.inbox.InboxBell

// Sidebar top row: the wordmark fills the remaining width, the inbox bell sits at the end.
@Composable
private fun SidebarHeader(context: FeatureContext) {
    // Only start padding is set horizontally, so the bell sits flush against the row's end edge.
    Row(
        modifier = Modifier
            .padding(start = 8.dp, top = 8.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted children are measured after the unweighted bell, so the bell keeps its natural
        // size and the wordmark gets only what is left.
        Box(modifier = Modifier.weight(1f)) { Wordmark() }
        // The bell sits in the sidebar top row.
        InboxBell(context)
    }
}

/** The primary destinations, each a [DrawerEntry]. */
@Composable
private fun SidebarEntries(
    main: List<Feature>,
    context: FeatureContext,
) {
    // Entries appear in list order; an empty list draws nothing.
    main.forEach { feature -> DrawerEntry(context, feature) }
}
