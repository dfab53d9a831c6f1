package com.allavel.launcher.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.library.rememberSessionClientMode
import com.allavel.launcher.game.client.ClientStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

/**
 * Lists the currently running games (when any run): one tappable row per game that opens its instance page,
 * showing a status dot, the instance name and, when known, the session's client mode.
 */
@Composable
private fun RunningGames(
    context: FeatureContext,
) {
    val running by context.services.launcher.running.collectAsState()
    // When nothing is running, nothing is drawn, not even the bottom padding, and the instance
    // list is never collected.
    if (running.isEmpty()) return
    val instancesState by context.services.instances.state.collectAsState()
    // Ids with no matching instance are dropped, so a running game whose instance is no longer
    // listed gets no row. Rows follow the order of the running list.
    val liveInstances = running
        .mapNotNull { id -> instancesState.instances.firstOrNull { it.id == id } }
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        liveInstances.forEach { instance ->
            val openInstance = remember(context, instance) {
                { context.navigator.push(InstanceDestination(instance.id)) }
            }
            Surface(
                onClick = openInstance,
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.extended.accentContainer,
                contentColor = MaterialTheme.extended.onAccentContainer,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(MaterialTheme.extended.accent, CircleShape),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Kept to one ellipsized line so a long name cannot make the row taller.
                        Text(
                            instance.name,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        val withClient = rememberSessionClientMode(context, instance.id)
                        // A null mode means it is not known, and the second line is left out
                        // rather than shown as plain.
                        if (withClient != null) Text(
                            if (withClient) ClientStrings.modeClient() else ClientStrings.modePlain(),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
