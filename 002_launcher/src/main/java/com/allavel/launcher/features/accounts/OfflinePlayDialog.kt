/*
 * Shows a warning dialog when the launcher publishes a pending offline-play offer and the offline
 * beta feature is on, naming the account and the instance. Confirming passes the offer to the
 * shell controller's playOffline. The dismiss button and any other dismiss request both clear the
 * offer through the launcher's dismissOfflineOffer.
 */
package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.ShellController

/** Shows the pending offline-play offer, if any, for its instance while the offline beta feature is on. */
@Composable
fun OfflinePlayDialog(services: AppServices, shell: ShellController) {
    // The offer is collected before the beta check, so the collection stays in the composition
    // whether or not the feature is enabled.
    val offer by services.launcher.offlineOffer.collectAsState()
    // With the feature off, a pending offer stays set but no dialog is drawn.
    if (!rememberBeta(BetaFeature.OFFLINE_PLAY)) return

    // Nothing is shown while the offer is null. An offer whose instance id no longer resolves is
    // skipped by the return below and left pending rather than dismissed.
    offer?.let { pending ->
        val instance = services.instances.get(pending.instanceId) ?: return
        val launcher = services.launcher
        // Back presses and taps outside call the same dismissOfflineOffer as the dismiss button,
        // so every exit except confirming clears the offer.
        AlertDialog(
            onDismissRequest = launcher::dismissOfflineOffer,
            icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
            title = { Text(OfflinePlayStrings.title(), style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The account name goes to the %s placeholder in the body text; the limits
                    // note below receives the same name.
                    Text(
                        OfflinePlayStrings.body(pending.accountName),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    IconNote(
                        Icons.Outlined.Info,
                        OfflinePlayStrings.limits(pending.accountName),
                        warning = true,
                    )
                    // The instance name is shown last so the user sees which instance would start
                    // offline.
                    Text(instance.name, style = MaterialTheme.typography.titleSmall)
                }
            },
            confirmButton = {
                Button(onClick = { shell.playOffline(pending) }, colors = accentButtonColors()) {
                    Text(OfflinePlayStrings.playOffline())
                }
            },
            dismissButton = {
                TextButton(onClick = services.launcher::dismissOfflineOffer) { Text(OfflinePlayStrings.label()) }
            },
        )
    }
}
