package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.ui.theme.extended

@Composable
private fun RunningGames(context: FeatureContext) {
    val runningIds by context.services.launcher.running.collectAsState()
    // With nothing running, this returns before collecting instance state, so the column is not
    // composed at all.
    if (runningIds.isEmpty()) return
    val instanceState by context.services.instances.state.collectAsState()

    // Running ids without a matching instance are skipped.
    val runningInstances = runningIds.mapNotNull { id -> instanceState.instances.firstOrNull { it.id == id } }

    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards follow the order of the running ids, not the instance list.
        runningInstances.forEach { instance ->
            val onClick = remember(context, instance) {
                { context.navigator.push(InstanceDestination(instance.id)) }
            }
            Surface(
                onClick = onClick,
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.extended.accentContainer,
                contentColor = MaterialTheme.extended.onAccentContainer,
            ) {
                runningGameCard(instance, context)
            }
        }
    }
}

@Composable
private fun Rail(context: FeatureContext) {
    val navigator = context.navigator
    val features = context.shownFeatures()
    // Every feature whose placement is not MAIN lands in the footer list; partition keeps the
    // original order within each list.
    val (main, footer) = features.partition { it.placement == NavPlacement.MAIN }

    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        header = { railHeader(context) },
        content = { railContent(footer, context, main) },
    )
}

@Composable
private fun RailEntry(context: FeatureContext, feature: Feature) {
    val selected = context.navigator.currentFeatureId == feature.id
    val onClick = remember(context, feature) { { context.navigator.selectSection(feature.id) } }

    NavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = { railEntryIcon(context, feature, selected) },
        label = { railEntryLabel(feature) },
    )
}
