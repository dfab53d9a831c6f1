package com.allavel.launcher.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The Sidebar composable stacks the header, the main entries and the footer. On a short window
// the whole column scrolls; otherwise only the main entries scroll, between header and footer.
@Composable
private fun Sidebar(context: FeatureContext, modifier: Modifier) {
    val features = shownFeatures(context)
    val main = features.filter { it.placement == NavPlacement.MAIN }
    // Every placement other than MAIN lands in the footer, so the two lists together hold each
    // shown feature once.
    val footer = features.filter { it.placement != NavPlacement.MAIN }
    BoxWithConstraints(modifier.background(MaterialTheme.colorScheme.surfaceContainerLow)) {
        // Sur une fenêtre peu haute, toute la colonne (en-tête, entrées, pied) défile.
        if (maxHeight < 720.dp) {
            // Here the 2.dp spacing also falls between header, entries and footer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Header(context)
                Entries(main, context)
                Bottom(context, footer)
            }
        } else {
            // Here the 2.dp spacing sits only in the inner column, so header and footer touch the
            // entries.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Header(context)
                // The weight gives this column the height left after header and footer, keeping
                // the footer at the bottom while the entries scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Entries(main, context)
                }
                Bottom(context, footer)
            }
        }
    }
}
