/*
 * Defines reusable Compose slot lambdas for server screen buttons as top-level values, so every
 * caller passes the same lambda instance instead of building one per call. Each content helper
 * runs inside a button's RowScope and lays out an 18dp outlined icon, a 6dp gap and a localized
 * label from HostingStrings or CloudStrings. The icons carry no content description, so the text
 * is the row's only label. serverSummaryContent ignores its server argument and draws nothing.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.PowerOff
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.invoke

// ── Reusable slot-lambda helpers ─────────────────────────────────────────────

// Renders nothing for the given server.
internal val serverSummaryContent: @Composable (ServerSummary) -> Unit = { _ -> }

// ── Button 'content' slot helpers ─────────────────────────────────────────────

internal val outlinedStopContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Stop, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = HostingStrings.stop())
}

/**
 * Same layout as the stop helper; only the RestartAlt icon and the restart label differ.
 */
internal val outlinedRestartContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.RestartAlt, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = HostingStrings.restart())
}

// ── TextButton 'content' slot helpers ─────────────────────────────────────────

internal val textButtonPowerOffContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.PowerOff, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = CloudStrings.kill())
}

/**
 * Pairs the Bedtime icon with CloudStrings.sleep() for the text-button row.
 */
internal val textButtonBedtimeContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Bedtime, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = CloudStrings.sleep())
}

/**
 * Draws exactly what textButtonPowerOffContent draws, the PowerOff icon with the kill label, so
 * callers get identical output from either value.
 */
internal val textButtonKillContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.PowerOff, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = CloudStrings.kill())
}
