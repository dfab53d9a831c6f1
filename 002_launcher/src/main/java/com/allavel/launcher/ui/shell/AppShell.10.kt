package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.features.library.SidebarDownloads

@Composable
private fun Sidebar(context: FeatureContext, main: List<Feature>, footer: List<Feature>) {
    Column {
        @Composable
        fun Header() {
            Row(
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the wordmark all width the bell leaves, so the bell sits at the
                // row's end.
                Box(modifier = Modifier.weight(1f)) { Wordmark() }
                // The bell sits in the brand row.
                InboxBell(context)
            }
        }

        @Composable
        fun Entries() {
            // Entries appear in list order.
            main.forEach { f -> DrawerEntry(context, f) }
        }

        @Composable
        fun Bottom() {
            // Downloads, then running games, then the footer entries,
            // then the account card.
            SidebarDownloads(context)
            RunningGames(context)
            // The 2.dp spacing applies only between footer entries, not to downloads or running
            // games.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                footer.forEach { f -> DrawerEntry(context, f) }
            }
            // This gap stays even when footer is empty.
            Spacer(modifier = Modifier.height(8.dp))
            AccountArea(context, collapsed = false)
        }

        // Call order sets the top-to-bottom order of the sidebar.
        Header()
        Entries()
        Bottom()
    }
}
