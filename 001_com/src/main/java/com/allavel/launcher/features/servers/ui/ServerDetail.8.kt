package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.NetworkPing
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.SectionTitle
import java.net.Proxy

// Card showing the latest ping result for a server: a spinner while pinging,
// an error row when offline, or the status details when online.
@Composable
private fun LiveStatusCard(server: SavedServer, module: ServersModule, language: Language) {
    // The refresh and the lookup below both use this one address, so the key the refresh writes
    // matches the key this card reads.
    val address = ServerAddress(server.host, server.port)
    // Collecting the whole map recomposes this card whenever any server's ping state changes, not
    // just this one.
    val pings by module.pings.pings.collectAsState()
    SectionCard {
        SectionTitle(ServersStrings.liveStatus()) {
            // The refresh pings over Proxy.NONE, so the result reflects a direct connection to the
            // server.
            IconButton(onClick = { module.pings.refresh(address, Proxy.NONE) }) {
                Icon(Icons.Outlined.Refresh, contentDescription = ServersStrings.refresh())
            }
        }
        Text(
            ServersStrings.liveStatusBody(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A missing entry means no ping result exists yet for this key, so it shows the same
        // spinner as Loading rather than an empty card.
        when (val state = pings[module.pings.key(address)]) {
            PingState.Loading, null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(ServersStrings.pinging(), style = MaterialTheme.typography.bodyMedium)
            }
            is PingState.Offline -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.WifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    ServersStrings.pingFailed(state.message),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is PingState.Online -> {
                val status = state.status
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ServerIcon(
                        name = null,
                        size = 48.dp,
                        favicon = status.favicon,
                    )
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the MOTD all the width left after the 48 dp icon and the 12
                    // dp spacer.
                    MotdPanel(status.motd, Modifier.weight(1f), 6)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Version and latency chips always appear, showing "—" when the value is
                    // absent. Protocol, players, software, whitelist and authentication chips are
                    // left out entirely when their value is null.
                    Chip(
                        status.version?.name ?: "—",
                        Icons.Outlined.Storage,
                        ServersStrings.version(),
                    )
                    status.protocol?.let {
                        Chip("p.$it", Icons.Outlined.Code, ServersStrings.protocol())
                    }
                    status.players?.let {
                        Chip(
                            "${it.online}/${it.max}",
                            Icons.Outlined.Group,
                            ServersStrings.players(),
                        )
                    }
                    Chip(
                        status.latencyMs?.let { "≈ $it ms" } ?: "—",
                        Icons.Outlined.Speed,
                        ServersStrings.latency(),
                    )
                    status.software?.let {
                        Chip(it, Icons.Outlined.Dns, ServersStrings.software())
                    }
                    status.whitelist?.let {
                        // The label stays fixed and only the third argument changes with the flag.
                        // The same holds for the authentication chip, where false shows the
                        // offline-mode text.
                        Chip(
                            ServersStrings.whitelist(),
                            Icons.Outlined.Shield,
                            if (it) ServersStrings.whitelistOn() else ServersStrings.whitelistOff(),
                        )
                    }
                    status.onlineMode?.let {
                        Chip(
                            ServersStrings.authentication(),
                            Icons.Outlined.Dns,
                            if (it) ServersStrings.premiumOn() else ServersStrings.offlineModeOn(),
                        )
                    }
                    // The secure and observed flags are not nullable, so these chips appear only
                    // when the flag is true.
                    if (status.secure) {
                        Chip(ServersStrings.secure(), Icons.Outlined.Shield)
                    }
                    if (status.observed) {
                        Chip(ServersStrings.observed(), Icons.Outlined.NetworkPing)
                    }
                }
                // The header and the sample row are both skipped when the server returns no sample
                // players.
                if (status.sample.isNotEmpty()) {
                    Text(
                        ServersStrings.playerSample(),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (player in status.sample) {
                            Chip(player.name, Icons.Outlined.Group)
                        }
                    }
                }
            }
        }
    }
}
