/*
 * Two composables draw the live-sync controls for a shared instance. The owner's section edits the
 * server address, auto-publish and the required version, and offers a modpack export. The member's
 * section toggles keep-in-sync, shows the linked server, and offers sync and join buttons. Both
 * take their services from the FeatureContext and launch suspending actions on a coroutine scope
 * tied to the composition, so pending work is cancelled when the section leaves. The owner's
 * actions all receive one shared error state, and the banner at the end of that section shows its
 * value.
 */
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
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The two live-sync management sections.
 *
 *  - [OwnerLiveSection] — the owner's part: the server address, auto-publish,
 *    the required version (latest / pin the current version / follow latest
 *    again), and the "export this instance as .mrpack" shortcut.
 *  - [MemberLiveSection] — the member's part: "keep in sync", the linked
 *    server (read-only), and the sync buttons.
 */

/** The owner's live-sync controls. */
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
    // The MutableState object itself is kept so the suspending helpers launched below can receive
    // it; `error` on the next line only reads its value.
    val errorState = remember { mutableStateOf<UiText?>(null) }
    val error by errorState
    /** The address being typed — seeded from the current server link. */
    var address by remember(summary?.serverLink) { mutableStateOf(summary?.serverLink ?: "") }
    // Becomes true only on the beta export path and goes back to false through the dialog's
    // dismiss callback.
    var showExport by remember { mutableStateOf(false) }

    // Recomputed from the typed text on every recomposition. A null result is treated as an
    // invalid address, and a non-null one is compared with the stored server link.
    val wire = LiveSyncRules.wire(address)
    val latest = summary?.latestVersion

    SectionTitle(LiveSyncStrings.serverTitle())
    Text(
        LiveSyncStrings.serverHelp(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Each edit is cut to 260 characters, so pasting 300 keeps the first 260. A blank field is
    // never flagged, so empty input shows the hint instead of the invalid-address message.
    OutlinedTextField(
        value = address,
        onValueChange = { address = it.take(260) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(LiveSyncStrings.serverAddress()) },
        singleLine = true,
        isError = address.isNotBlank() && wire == null,
        supportingText = {
            Text(
                if (address.isNotBlank() && wire == null) LiveSyncStrings.invalidAddress()
                else LiveSyncStrings.serverAddressHint(),
            )
        },
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The `wire!!` assertion depends on the enabled flag below. The click lambda and that flag
        // are built in the same recomposition, so a click can only run while `wire` is non-null.
        OutlinedButton(
            onClick = {
                // A failure becomes the banner text; success is confirmed by a notice.
                scope.launch { linkOwnerServer(shared, instance, wire!!, services, errorState) }
            },
            // Save is enabled only for a well-formed address that differs
            // from the stored one.
            enabled = wire != null && wire != summary?.serverLink,
        ) { Text(LiveSyncStrings.linkServer()) }
        // Clear is offered only while a server link is stored. Clearing stores null, the same
        // way Save does.
        if (summary?.serverLink != null) {
            OutlinedButton(
                onClick = {
                    scope.launch { unlinkOwnerServer(shared, instance, services, errorState) }
                },
            ) { Text(LiveSyncStrings.unlinkServer()) }
        }
    }

    // The toggle writes straight to the shared-instance service, with no coroutine and no error
    // banner. The checked state is read back from `link`.
    CheckRow(
        checked = link.autoPublish,
        label = LiveSyncStrings.autoPublish(),
        onChange = { shared.setAutoPublish(instance.id, it) },
    )
    Text(
        LiveSyncStrings.autoPublishBody(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Shown only when both a stored server link and a latest version are known. The null check on
    // `summary` lets its fields be read directly inside this block.
    if (summary?.serverLink != null && latest != null) {
        val pinned = summary.requiredVersionPinned
        // When the version is pinned but no required version is stored, the label falls back to
        // the latest version.
        val required =
            if (pinned) LiveSyncStrings.requiredPinned(summary.requiredVersion ?: latest)
            else LiveSyncStrings.requiredLatest()
        Text(
            "${LiveSyncStrings.requiredVersion()}: $required",
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val current = link.current?.version
            // The pin button is hidden when the required version already equals the current one.
            // For example, with current 1.4 and required 1.3 it offers to pin 1.4; with required
            // 1.4 it is not shown, whether or not that version is pinned.
            if (current != null && summary.requiredVersion != current) {
                OutlinedButton(
                    onClick = {
                        scope.launch { setOwnerRequiredVersion(shared, instance, current, services, errorState) }
                    },
                ) { Text(LiveSyncStrings.pinCurrent(current)) }
            }
            // Unpin appears only while pinned. Its action passes no version, unlike the pin action
            // above.
            if (pinned) {
                OutlinedButton(
                    onClick = {
                        scope.launch { saveRequiredVersion(shared, instance, services, errorState) }
                    },
                ) { Text(LiveSyncStrings.unpin()) }
            }
        }
    }

    // Read on each composition. It decides whether the export button opens a dialog in place or
    // navigates away.
    val exportBeta = rememberBeta(BetaFeature.INSTANCE_EXPORT)
    OutlinedButton(
        onClick = {
            if (exportBeta) {
                // Beta export: open the export dialog in place.
                showExport = true
            } else {
                // Otherwise open the modpack-export screen pre-set to this instance.
                onDismiss()
                // The host is dismissed first. The modpack screen is then pushed on its CREATE tab
                // with this instance's id.
                context.navigator.push(ModpacksDestination(ModpacksTab.CREATE, instance.id))
            }
        },
    ) { Text(LiveSyncStrings.exportMrpack()) }
    Text(
        LiveSyncStrings.exportMrpackBody(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    error?.let { ErrorBanner(it.text()) }
    if (showExport) {
        // Drawn after the rest of the section. Its close callback resets `showExport`.
        ExportInstanceDialog(context, instance) { showExport = false }
    }
    HorizontalDivider()
}

/**
 * The member's live-sync controls. The linked server is read-only here,
 * resolved from the shared instance's server info.
 */
@Composable
fun MemberLiveSection(
    context: FeatureContext,
    instance: Instance,
    link: SharedLink,
) {
    val services = context.services
    val shared = services.sharedInstances
    // Sync and join go through the live-sync service, while server info and keep-in-sync go
    // through the shared-instance service.
    val live = services.liveSync
    val scope = rememberCoroutineScope()

    // Re-fetch the resolved info whenever the link code or version changes.
    val info by produceState<SharedServerInfo?>(initialValue = null, link.code, link.current?.version) {
        // Any failure becomes null, so the server note and the join button stay hidden, just as
        // they are before the first fetch finishes. The producer restarts only when the link code
        // or current version changes, not when the instance id changes.
        value = runCatching { shared.serverInfo(instance.id) }.getOrNull()
    }
    val slot = info?.server

    // Disabled once the link has ended; the sync-now button below is hidden under the same
    // condition.
    CheckRow(
        checked = link.keepInSync,
        label = LiveSyncStrings.keepInSync(),
        enabled = link.ended == null,
        onChange = { shared.setKeepInSync(instance.id, it) },
    )
    Text(
        LiveSyncStrings.keepInSyncBody(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The server this instance is linked to (read-only).
    if (slot != null) {
        // The slot's `toString()` is what the user sees as the server label.
        IconNote(Icons.Outlined.Dns, LiveSyncStrings.linkedServer(slot.toString()))
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (link.ended == null) {
            OutlinedButton(
                onClick = {
                    scope.launch { runMemberLiveSync(live, instance) }
                },
            ) { Text(LiveSyncStrings.syncNow()) }
        }
        if (slot != null) {
            // The click captures the slot resolved in this composition.
            OutlinedButton(onClick = { scope.launch { joinMemberServer(live, instance, slot) } }) {
                Text(LiveSyncStrings.joinServer())
            }
        }
    }
}
