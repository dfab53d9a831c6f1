/*
 * Draws the storage card that finds duplicate files and replaces them with links, and makes its
 * DedupService reachable from AppServices. The card reads two flows: the service's plan and the
 * shared task map. Pressing the find button calls scan(). Once a plan reports files, the link
 * button sets a local confirm flag. The dialog then calls link() with that plan, so linking always
 * goes through the dialog first.
 */
package com.allavel.launcher.features.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Each read calls feature with DedupService's class as the key and a lambda that builds the
 * service from this AppServices.
 */
val AppServices.dedup: DedupService
    get() = feature(DedupService::class) { DedupService(this) }

/**
 * Storage card: scan for duplicate files, review the plan, and replace duplicates with links
 * after a confirmation dialog.
 */
@Composable
fun DedupCard(context: FeatureContext) {
    val dedup = context.services.dedup
    // collectAsState recomposes the card whenever the plan changes; a null plan hides both the
    // result text and the link button.
    val plan by dedup.plan.collectAsState()
    // The task map is keyed by string id, and the card looks up its own ids in it.
    val tasks by context.services.tasks.tasks.collectAsState()
    // A scan or a link run in progress disables both buttons
    val running: BackgroundTask? = tasks["storage-dedup-scan"] ?: tasks["storage-dedup-link"]
    // The remembered flag survives recomposition; only the link button sets it true, and
    // dismissing sets it false.
    var confirm by remember { mutableStateOf(false) }

    SettingsCard(DedupStrings.title(), icon = Icons.Outlined.Link) {
        Text(
            DedupStrings.hint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        running?.let { LabeledProgress(it.title.text(), it.fraction, trailing = it.stage?.text()) }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With files = 0 the card shows the none message; with files = 3 it shows the found
            // message with 3 and the formatted savedBytes.
            plan?.let { p ->
                Text(
                    if (p.files == 0) DedupStrings.none()
                    else DedupStrings.found(p.files, Formatters.bytes(p.savedBytes)),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { dedup.scan() },
                    enabled = running == null,
                    content = { Text(DedupStrings.find()) },
                )
                // A delegated property can't be smart-cast, so the plan is copied to a local
                // before the null and count checks.
                val p = plan
                if (p != null && p.files > 0) {
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = { confirm = true },
                        enabled = running == null,
                        colors = accentButtonColors(),
                        content = { Text(DedupStrings.link()) },
                    )
                }
            }
        }
    }

    val p = plan
    // The dialog needs both the flag and a plan, so a plan that turns null hides the dialog even
    // while the flag stays true.
    if (confirm && p != null) {
        ConfirmDialog(
            title = DedupStrings.confirmTitle(),
            message = DedupStrings.confirmBody(p.files, Formatters.bytes(p.savedBytes)),
            confirmLabel = DedupStrings.link(),
            onConfirm = { dedup.link(p) },
            onDismiss = { confirm = false },
        )
    }
}
