/*
 * Looks up the pack a server advertises and shows a card for it in the join dialog, with a second
 * step that confirms an install. The lookup runs in produceState, keyed on the join target, and
 * the card stays hidden until the lookup yields a pack. A link pack only opens its page. A code
 * pack either joins with the instance already linked to that code, or sets a local reviewing flag
 * that opens a confirm dialog. Both join paths dismiss the dialog first and then launch the work
 * on services.scope.
 */
package com.allavel.launcher.features.servers.join

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.sharedinstances.SharedPreview
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The pack a server advertises (PACK_ADVERTISE), shown at the top of the join dialog: a pack
 * link to open, the linked instance to join with, or an Allavel pack to review before installing.
 * Nothing is shown while the lookup runs or when the server advertises no pack.
 */
@Composable
fun AdvertisedPackCard(context: FeatureContext, target: JoinTarget, onDismiss: () -> Unit) {
    // The beta check comes before any state is created, so no lookup starts while the feature is
    // off.
    if (!rememberBeta(BetaFeature.PACK_ADVERTISE)) return
    val services = context.services
    // The value starts as null and is replaced by the lookup result. Keying on target restarts the
    // lookup when a different server is chosen.
    val pack by produceState<SuggestedPack?>(null, target) { value = PackAdvertisement.find(services, target) }
    // This flag controls whether the review dialog below is open. Only the review button sets it,
    // and the dialog's dismiss clears it.
    var reviewing by remember { mutableStateOf(false) }
    // Returning here hides the card while pack is still null. That covers both a lookup that is
    // still running and a server that advertises no pack.
    val current = pack ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (current) {
                is SuggestedPack.Link -> {
                    IconNote(Icons.Outlined.Inventory2, ServersStrings.advertisedPackLink(current.url), compact = true)
                    OutlinedButton(onClick = { DesktopIntegration.openUrl(current.url) }) {
                        Text(ServersStrings.openPackPage())
                    }
                }
                is SuggestedPack.Code -> {
                    Text(ServersStrings.advertisedPack(), style = MaterialTheme.typography.titleSmall)
                    // The result is remembered per code, so the linked-instance lookup runs once
                    // for each advertised code rather than on every recomposition.
                    val linked = remember(current.code) { PackAdvertisement.linkedInstance(services, current.code) }
                    if (linked != null) {
                        // The instance already linked to this pack joins straight away.
                        IconNote(Icons.Outlined.Inventory2, ServersStrings.advertisedPackHave(linked.name), compact = true)
                        // The join dialog is dismissed first. The join then runs on
                        // services.scope, which is not a scope owned by this card.
                        AccentButton(ServersStrings.joinAction(), onClick = {
                            onDismiss()
                            services.scope.launch { advertisedPackCardJoin(services, context, linked, target) }
                        }, icon = Icons.AutoMirrored.Outlined.Login)
                    } else {
                        IconNote(Icons.Outlined.Inventory2, ServersStrings.advertisedPackInstall(current.code), compact = true)
                        OutlinedButton(onClick = { reviewing = true }) { Text(ServersStrings.reviewPack()) }
                    }
                }
            }
        }
    }
    // The Code test is repeated here so current.code can be read. Only the Code branch ever sets
    // reviewing.
    if (reviewing && current is SuggestedPack.Code) {
        // The summary and latest version are fetched for the review; a failure is shown as a notice.
        val preview by produceState<SharedPreview?>(null, current.code) {
            // runCatching turns a failed preview into a notifier error and a null value. The
            // dialog then stays open with only the warning and source paragraphs.
            value = runCatching { services.sharedInstances.preview(current.code) }
                .onFailure { services.notifier.error(it.toUiText()) }.getOrNull()
        }
        val reviewed = preview
        // listOfNotNull drops the publisher and contents lines while the preview is null. The body
        // grows from two paragraphs to four once the preview arrives, with a blank line between
        // paragraphs.
        val body = listOfNotNull(
            ServersStrings.reviewPackWarning(target.name),
            reviewed?.let { ServersStrings.reviewPackPublisher(it.summary.owner.name) },
            ServersStrings.reviewPackSource(current.code),
            reviewed?.let {
                // Formatters.bytes turns sizeBytes into a readable size before it goes into the
                // text.
                ServersStrings.reviewPackContents(it.summary.modCount, it.summary.fileCount, Formatters.bytes(it.summary.sizeBytes))
            },
        ).joinToString("\n\n")
        // Confirming does nothing until the preview has loaded, because the install is passed the
        // reviewed preview.
        ConfirmDialog(
            title = ServersStrings.reviewPackTitle(),
            body = body,
            confirmLabel = ServersStrings.installAndJoin(),
            onConfirm = {
                if (reviewed != null) {
                    onDismiss()
                    // The join receives both the code and the loaded preview, so it works from
                    // what the user reviewed.
                    services.scope.launch { packReviewJoin(services, current.code, reviewed, context, target) }
                }
            },
            onDismiss = { reviewing = false },
        )
    }
}
