package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.protocol.MinecraftText
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerStatus
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.components.TooltipIconButton

@Composable
private fun RowScope.RefreshAction(module: ServersModule, address: ServerAddress) {
    TooltipIconButton(Icons.Outlined.Refresh, ServersStrings.refreshStatus(), { module.pings.request(address, true) })
}

@Composable
private fun FlowRowScope.StatusPills(status: ServerStatus, language: Language) {
    val online = status.playersOnline
    val max = status.playersMax
    // Players show only when the online count is known; a missing maximum switches to the
    // single-count string instead of dropping the pill.
    if (online != null) {
        val label = if (max != null) ServersStrings.players.resolve(language, online, max)
        else ServersStrings.playersOnly.resolve(language, online)
        StatPill(Icons.Outlined.Group, label)
    }
    // Blank or whitespace-only version names add no pill.
    if (status.versionName.isNotBlank()) StatPill(Icons.Outlined.Dns, MinecraftText.plain(status.versionName))
    // Latency always shows, unlike the other pills, and its tint follows the measured value.
    StatPill(Icons.Outlined.NetworkCheck, ServersStrings.latency.resolve(language, status.latencyMs), tint = latencyTint(status.latencyMs))
}

// Shows at most the first 12 sampled player names.
@Composable
private fun FlowRowScope.SampleNames(status: ServerStatus) {
    // Samples shorter than 12 show every name; an empty sample adds no pills.
    status.sample.take(12).forEach { StatPill(Icons.Outlined.Group, MinecraftText.plain(it)) }
}
