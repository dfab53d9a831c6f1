package com.allavel.launcher.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.ui.icons.AllavelIcons

@Composable
private fun Rail(context: FeatureContext) {
    // Footer features sit outside the scrolling column, so they stay visible however long the main
    // list grows.
    val (footer, main) = context.features.partition { it.inFooter }

    NavigationRail(
        header = {
            Image(
                AllavelIcons.Logo,
                contentDescription = null,
                modifier = Modifier.padding(vertical = 12.dp).size(36.dp),
            )
            InboxBell(context)
        },
    ) {
        val railScroll = rememberScrollState()
        // Read during composition, because MaterialTheme is not available inside the draw lambda.
        val railColor = MaterialTheme.colorScheme.surfaceContainerLow

        // Draw-before-scroll order puts the fade in viewport coordinates, so it stays at the
        // visible edges instead of moving with the entries. The weight takes the rail's spare
        // height, which bounds the scroll and keeps the footer and account area at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                // Fade the rail's edges into its background while more entries can be scrolled into view.
                .drawWithContent {
                    // Entries are drawn first so the gradients cover them.
                    drawContent()
                    val fade = 24.dp.toPx()
                    if (railScroll.canScrollBackward) {
                        drawRect(
                            brush = Brush.verticalGradient(
                                listOf(railColor, Color.Transparent),
                                startY = 0f,
                                endY = fade,
                            ),
                            size = Size(size.width, fade),
                        )
                    }
                    if (railScroll.canScrollForward) {
                        drawRect(
                            brush = Brush.verticalGradient(
                                listOf(Color.Transparent, railColor),
                                startY = size.height - fade,
                                endY = size.height,
                            ),
                            topLeft = Offset(0f, size.height - fade),
                            size = Size(size.width, fade),
                        )
                    }
                }
                .verticalScroll(railScroll),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            main.forEach { RailEntry(context, it) }
        }

        footer.forEach { RailEntry(context, it) }

        AccountArea(context = context, expanded = true, modifier = Modifier.padding(vertical = 8.dp))
    }
}

@Composable
private fun RailEntry(context: FeatureContext, feature: Feature) {
    // The same value feeds the item and its icon, so both show one selection state.
    val selected = context.isSelected(feature)
    NavigationRailItem(
        selected = selected,
        onClick = { context.open(feature) },
        icon = { NavIcon(context, feature, selected) },
    )
}
