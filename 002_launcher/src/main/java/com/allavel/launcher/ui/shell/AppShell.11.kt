package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.allavel.launcher.instances.InstancesFile

private fun runningGamesValue(running: State<Set<String>>): Set<String> = running.value

private fun instancesValue(instancesState: State<InstancesFile>): InstancesFile = instancesState.value

private fun moreOpenValue(state: MutableState<Boolean>): Boolean = state.value

private fun setMoreOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

@Composable
private fun ColumnScope.RailContent(
    rail: List<Feature>,
    context: FeatureContext,
    footer: List<Feature>,
) {
    // Le scroll se plie en fondu sur les bords haut/bas quand il y a
    // du contenu hors champ.
    val scroll = rememberScrollState()
    // The fades are painted in surfaceContainerLow over the items, so hidden content dissolves
    // into that colour.
    val fade = MaterialTheme.colorScheme.surfaceContainerLow
    // weight(1f) gives the scrolling column only the height left over, keeping the footer and
    // account area pinned below it.
    Column(
        Modifier
            .weight(1f)
            .drawWithContent {
                // Content is drawn first so the gradients land on top of it.
                drawContent()
                val fadePx = 24.dp.toPx()
                if (scroll.canScrollBackward) {
                    drawRect(
                        Brush.verticalGradient(listOf(fade, Color.Transparent), 0f, fadePx),
                        size = Size(size.width, fadePx),
                    )
                }
                if (scroll.canScrollForward) {
                    // The band runs from height - fadePx to height; at density 2 and 400px height,
                    // that is 352 to 400.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, fade),
                            size.height - fadePx, size.height,
                        ),
                        topLeft = Offset(0f, size.height - fadePx),
                        size = Size(size.width, fadePx),
                    )
                }
            }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rail.forEach { feature -> RailEntry(context, feature) }
    }
    // Footer entries sit outside the scroll and are always visible.
    footer.forEach { feature -> RailEntry(context, feature) }
    // Compte joueur tout en bas du rail.
    AccountArea(
        context = context,
        inRail = true,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

private fun onMoreEntrySelected(navigator: Navigator, feature: Feature, moreOpenState: MutableState<Boolean>) {
    // The More menu is closed on every selection, before the section changes.
    moreOpenState.value = false
    navigator.selectSection(feature.id)
}
