package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.ShellController

/**
 * Offers to play the pending offer's instance offline. Shown only while the
 * [BetaFeature.OFFLINE_PLAY] beta is on and the launcher has an offline offer
 * whose instance still exists.
 *
 * The confirm button hands the offer to [ShellController.playOffline];
 * dismissal goes through [LaunchService.dismissOfflineOffer].
 */
@Composable
fun OfflinePlayDialog(services: AppServices, shell: ShellController) {
    // Collected before the beta check, so the subscription stays in place whether or not the beta
    // is on.
    val offer by services.launcher.offlineOffer.collectAsState()
    // While the beta is off, a pending offer stays pending and nothing is drawn.
    if (!rememberBeta(BetaFeature.OFFLINE_PLAY)) return

    val prompt = offer ?: return
    // The offer's instance may be gone; show nothing then.
    val instance = services.instances.get(prompt.instanceId) ?: return

    // Keyed on the launcher so recompositions reuse one reference; both outside dismissal and the
    // dismiss button use it.
    val onDismiss = remember(services.launcher) { services.launcher::dismissOfflineOffer }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = remember(shell, prompt) { { shell.playOffline(prompt) } },
                colors = accentButtonColors(),
            ) { }
        },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        icon = { },
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Body and limits note are both worded around the offer's account.
                Text(OfflinePlayStrings.body(prompt.accountName), style = MaterialTheme.typography.bodyMedium)
                IconNote(
                    icon = Icons.Outlined.Info,
                    text = OfflinePlayStrings.limits(prompt.accountName),
                    compact = true,
                )
                // The name comes from the looked-up instance rather than the offer.
                Text(instance.name, style = MaterialTheme.typography.titleSmall)
            }
        },
    )
}
