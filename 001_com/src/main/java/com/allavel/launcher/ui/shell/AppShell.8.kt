package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the sidebar's BoxWithConstraints: below 720dp of height the whole
// column scrolls, otherwise only the entries scroll between header and footer.
@Composable
private fun BoxWithConstraintsScope.SidebarContent(
    context: FeatureContext,
    main: List<Feature>,
    footer: List<Feature>,
) {
    if (maxHeight < 720.dp) {
        // Pantalla chica: todo scrolleable para que nada quede escondido.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SidebarHeader(context)
            SidebarEntries(main, context)
            // A scrolling column has no bounded height to share out, so the footer follows right
            // after the entries rather than being pinned to the bottom.
            SidebarBottom(context, footer)
        }
    } else {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            SidebarHeader(context)
            // weight(1f) gives the entries the height left over after header and footer, which
            // bounds their scroll and keeps the footer at the bottom.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SidebarEntries(main, context)
            }
            SidebarBottom(context, footer)
        }
    }
}
