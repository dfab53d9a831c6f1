/*
 * Renders the usage telemetry settings card and a dialog previewing the collected data. The switch
 * shows the enabled flag from the usage store's state and writes changes through setEnabled. The
 * preview string lives in local remembered state: the view button fills it from usage.preview(), a
 * non-null value opens the dialog, and dismissing or closing resets it to null.
 */
package com.allavel.launcher.features.telemetry

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext

/** Settings card for the usage telemetry opt-in, with a dialog previewing the collected data. */
@Composable
fun UsageSettingsSection(context: FeatureContext) {
    val usage = context.services.usage
    // A new value emitted by the store recomposes the card, so the switch follows the store rather
    // than local state.
    val file by usage.store.state.collectAsState()
    // Null means no dialog is shown.
    var preview by remember { mutableStateOf<String?>(null) }
    SettingsCard(UsageStrings.title(), Icons.Outlined.Info) {
        LabeledRow(UsageStrings.switch(), UsageStrings.hint()) {
            // remember(usage) keeps one method reference per usage instance, so the Switch
            // receives the same callback across recompositions.
            Switch(file.enabled, remember(usage) { usage::setEnabled })
        }
        if (usage.killed()) {
            Text(
                UsageStrings.killed(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The preview is taken once per press, so the open dialog shows that snapshot until it is
        // closed and reopened.
        OutlinedButton(remember(usage) { { preview = usage.preview() } }) { Text(UsageStrings.view()) }
    }
    preview?.let { json ->
        AlertDialog(
            onDismissRequest = remember { { preview = null } },
            confirmButton = { TextButton(remember { { preview = null } }) { Text(CommonStrings.close()) } },
            title = { Text(UsageStrings.title()) },
            text = {
                Column(
                    Modifier.widthIn(min = 360.dp, max = 560.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(UsageStrings.previewNote(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Monospace keeps any JSON indentation aligned, and the scrolling Column
                    // capped at 420dp keeps long previews inside the dialog.
                    Text(json, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
            },
        )
    }
}
