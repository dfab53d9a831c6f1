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
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
fun UsageSettingsSection(context: FeatureContext) {
    val usage = context.services.getUsage()
    // The switch reads the store's state, so it shows whatever the store holds after setEnabled,
    // not a local copy.
    val file by usage.store.state.collectAsState()
    // Null means no dialog, so this string is both the open flag and the dialog's content.
    var preview by remember { mutableStateOf<String?>(null) }
    SettingsCard(invoke(UsageStrings.title), Icons.Outlined.Info) {
        LabeledRow(invoke(UsageStrings.switch), invoke(UsageStrings.hint)) {
            Switch(checked = file.enabled, onCheckedChange = usage::setEnabled)
        }
        if (usage.killed()) {
            Text(invoke(UsageStrings.killed), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The JSON is built once per click, so the dialog shows a snapshot, and later store
        // changes do not update an open preview.
        OutlinedButton(onClick = { preview = usage.preview() }) { Text(invoke(UsageStrings.preview)) }
    }
    // Dismissing and pressing Close both reset the string to null, which is what closes the
    // dialog.
    preview?.let { json ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton(onClick = { preview = null }) { Text(invoke(AppStrings.close)) } },
            title = { Text(invoke(UsageStrings.preview)) },
            text = {
                Column(
                    modifier = Modifier.widthIn(min = 360.dp, max = 560.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                ) {
                    // The column is capped at 420dp and scrolls, so long JSON stays inside the
                    // dialog.
                    Text(invoke(UsageStrings.previewNote), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(json, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
            },
        )
    }
}
