/*
 * Renders a settings card where the user edits, saves or clears the hosting relay address and
 * turns TLS for it on or off. Stored settings are read from hosting.settings.state into a local
 * draft, and the draft is checked with TunnelClient.parseAddress. The Save button, the Clear
 * button and the TLS row all go through apply, which stores the new settings, restarts local
 * tunnels and shows a notice. The draft is trimmed as it is typed.
 */
package com.allavel.launcher.features.hosting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Shown both as the field placeholder and inside the invalid-address message, so the two always
 * show the same sample.
 */
private const val EXAMPLE_RELAY = "relay.example.com:7000"

/**
 * Settings-screen section for the hosted-servers feature: the relay-
 * broker endpoint. An empty address is valid and means no custom relay.
 */
@Composable
fun HostingSettingsSection(context: FeatureContext) {
    val hosting = context.services.hosting
    // Collected as state so the card recomposes, and the draft is re-seeded, whenever the stored
    // settings change.
    val settings by hosting.settings.state.collectAsState()
    // Draft text, re-seeded whenever the stored relay changes.
    var relay by remember(settings.relay) { mutableStateOf(settings.relay) }
    // An empty draft is valid without being parsed; any other draft is valid only if parseAddress
    // returns without throwing, and any exception counts as invalid. For example, "" is valid, but
    // a string parseAddress rejects turns the field red.
    val valid = relay.isEmpty() || runCatching { TunnelClient.parseAddress(relay) }.isSuccess
    // Derived from the stored value, not the draft, so typing a relay without saving leaves Clear
    // and the TLS toggle disabled.
    val custom = settings.relay.isNotBlank()
    val scope = rememberCoroutineScope()

    // The settings are written before tunnels are restarted, so the restart comes after the new
    // value is stored. Every change, including a TLS flip, restarts tunnels and shows the same
    // saved notice.
    fun apply(next: HostingSettings) {
        hosting.settings.update { next }
        hosting.local.restartTunnels()
        context.services.notifier.info(UiText.of(HostingStrings.relaySaved))
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Dns, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(text = HostingStrings.settingsTitle(), style = MaterialTheme.typography.titleMedium)
            }
            // Each edit is trimmed, so leading or trailing spaces never reach validation or
            // storage; a space typed at the end disappears at once.
            OutlinedTextField(
                value = relay,
                onValueChange = {
                    relay = it.trim()
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(text = HostingStrings.relayAddress()) },
                placeholder = { Text(text = EXAMPLE_RELAY) },
                leadingIcon = { Icon(Icons.Outlined.Link, contentDescription = null) },
                isError = !valid,
                supportingText = {
                    Text(
                        text = if (valid) HostingStrings.relayAddressHint()
                        else HostingStrings.relayInvalid(EXAMPLE_RELAY)
                    )
                },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled only for a valid draft that differs from the stored relay. Saving an
                // empty draft over a stored relay has the same effect as Clear. The copy keeps the
                // current relayTls value.
                Button(
                    onClick = {
                        apply(settings.copy(relay = relay))
                    },
                    enabled = valid && relay != settings.relay,
                    colors = accentButtonColors()
                ) { Text(text = HostingStrings.relaySave()) }
                // The draft is emptied at once rather than waiting for the re-seed from the stored
                // relay. The relayTls value stays stored, unchanged.
                TextButton(
                    onClick = {
                        relay = ""
                        apply(settings.copy(relay = ""))
                    },
                    enabled = custom,
                ) { Text(text = HostingStrings.relayClear()) }
            }
            // The whole row is the toggle target, so a tap anywhere on it flips relayTls; the
            // Switch below has no handler and only shows the state. With no custom relay, the row
            // is disabled.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = settings.relayTls,
                        enabled = custom,
                        role = Role.Switch,
                        onValueChange = {
                            apply(settings.copy(relayTls = it))
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Lock, contentDescription = null
                )
                Spacer(Modifier.width(12.dp))
                // The weight pushes the Switch to the row's end edge.
                Column(Modifier.weight(1f)) {
                    Text(HostingStrings.relayTls(), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = HostingStrings.relayTlsHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Without a custom relay the default one is shown as TLS-on.
                Switch(
                    checked = settings.relayTls || !custom,
                    enabled = custom,
                    onCheckedChange = null,
                )
            }
        }
    }
}
