package com.allavel.launcher.features.sharedinstances

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.modpacks.ModpacksDestination
import com.allavel.launcher.features.modpacks.ModpacksTab
import com.allavel.launcher.features.modpacks.export.ExportInstanceDialog
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Owner sync settings for a shared owner link: the optional server link, the
 * required-version pin, the auto-publish toggle, and "Export .mrpack".
 */
@Composable
fun OwnerLiveSection(
    context: FeatureContext,
    instance: Instance,
    link: SharedLink,
    summary: SharedSummary?,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val shared = services.sharedInstances
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<UiText?>(null) }
    // Keyed on the stored server link, so the field resets whenever that link changes and starts
    // empty when none is stored.
    var address by remember(summary?.serverLink) { mutableStateOf(summary?.serverLink ?: "") }
    var exporting by remember { mutableStateOf(false) }
    // Recomputed on every recomposition. A null result marks the typed address as unusable, which
    // drives the error state and disables Save.
    val wire = LiveSyncRules.wire(address)
    val latest = summary?.latestVersion

    SectionTitle(LiveSyncStrings.serverTitle())
    Text(LiveSyncStrings.serverHelp(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    OutlinedTextField(
        value = address,
        onValueChange = { address = it.take(260) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(LiveSyncStrings.serverAddress()) },
        isError = address.isNotBlank() && wire == null,
        supportingText = { Text(if (address.isNotBlank() && wire == null) LiveSyncStrings.invalidAddress() else LiveSyncStrings.serverAddressHint()) },
        singleLine = true,
    )
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    error = null
                    // Any prior banner is cleared first. A thrown failure is caught so it does not
                    // escape the launched coroutine.
                    runCatching { shared.setServerLink(instance.id, wire) }
                }
            },
            enabled = wire != null && wire != summary?.serverLink,
        ) { Text(LiveSyncStrings.saveServerLink()) }
        // Removal is offered only when a server link is stored.
        if (summary?.serverLink != null) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        error = null
                        runCatching { shared.clearServerLink(instance.id) }
                    }
                },
            ) { Text(LiveSyncStrings.removeServerLink()) }
        }
    }

    CheckRow(
        checked = link.autoPublish,
        label = LiveSyncStrings.autoPublish(),
        onCheckedChange = { shared.setAutoPublish(instance.id, it) },
    )
    Text(LiveSyncStrings.autoPublishBody(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

    // Version pinning needs both a server link and a known latest version.
    if (summary?.serverLink != null && latest != null) {
        val pinned = summary.requiredVersionPinned
        Text(
            "${LiveSyncStrings.requiredVersion()}: ${if (pinned) LiveSyncStrings.requiredPinned(summary.requiredVersion ?: latest) else LiveSyncStrings.requiredLatest()}",
            style = MaterialTheme.typography.bodyMedium,
        )
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // `let` runs even when there is no current version, so the null check happens inside.
            // The pin button is hidden when the requirement already equals the current version.
            link.current?.version.let { current ->
                if (current != null && (summary.requiredVersion == null || summary.requiredVersion != current)) {
                    OutlinedButton(
                        onClick = { scope.launch { error = null; runCatching { shared.setRequiredVersion(instance.id, current) } } },
                    ) { Text(LiveSyncStrings.pinCurrent(current)) }
                }
            }
            // Passing null drops the pin so members follow the latest version.
            if (pinned) {
                OutlinedButton(
                    onClick = { scope.launch { error = null; runCatching { shared.setRequiredVersion(instance.id, null) } } },
                ) { Text(LiveSyncStrings.allowLatest()) }
            }
        }
    }

    // Without the export beta, fall back to the modpack creator for this instance.
    val exportBeta = rememberBeta(BetaFeature.INSTANCE_EXPORT)
    OutlinedButton(
        onClick = {
            if (exportBeta) {
                exporting = true
            } else {
                // The sheet closes before the creator screen is pushed.
                onDismiss()
                context.navigator.push(ModpacksDestination(ModpacksTab.CREATE, instance.id))
            }
        },
    ) { Text(LiveSyncStrings.exportMrpack()) }
    Text(LiveSyncStrings.exportMrpackBody(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

    error?.let { ErrorBanner(text(it)) }
    // The dialog's close callback resets the flag, which hides it again.
    if (exporting) ExportInstanceDialog(context, instance) { exporting = false }
    HorizontalDivider()
}

/**
 * Member live-sync controls: the keep-in-sync toggle, the linked-server
 * line and the sync buttons.
 */
@Composable
fun MemberLiveSection(
    context: FeatureContext,
    instance: Instance,
    link: SharedLink,
) {
    val services = context.services
    val shared = services.sharedInstances
    val live = services.liveSync
    val scope = rememberCoroutineScope()
    // Keyed on the link code and current version, so the server info is fetched again after either
    // changes. It stays null until the lookup returns.
    val info by produceState<SharedServerInfo?>(null, link.code, link.current?.version) {
        // A failed lookup leaves the server info unset.
        value = runCatching { shared.serverInfo(instance.id) }.getOrNull()
    }
    val server = info?.server

    // The toggle is locked once the link has ended.
    CheckRow(
        checked = link.keepInSync,
        label = LiveSyncStrings.keepInSync(),
        enabled = link.ended == null,
        onCheckedChange = { shared.setKeepInSync(instance.id, it) },
    )
    Text(
        LiveSyncStrings.keepInSyncBody(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    if (server != null) {
        IconNote(Icons.Outlined.Dns, LiveSyncStrings.linkedServer(server.toString()))
    }
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only while the link has not ended. The linked-server button below depends on the server
        // lookup instead and can still appear after the link ends.
        if (link.ended == null) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runCatching { live.runNow(instance.id) }
                    }
                },
            ) { Text(LiveSyncStrings.syncLatest()) }
        }
        if (server != null) {
            OutlinedButton(
                onClick = { scope.launch { runCatching { live.run(instance.id, server) } } },
            ) { Text(LiveSyncStrings.syncLatest()) }
        }
    }
}
