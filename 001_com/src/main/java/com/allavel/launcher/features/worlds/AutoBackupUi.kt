/*
 * Shows a dialog that edits an instance's automatic world backup settings: backup before launch,
 * backup every N days, backup before updates, and how many copies to keep. The edits live only in
 * local Compose state seeded from `initial`. They reach the caller through `onSave` when the user
 * confirms. `SwitchRow` lays out each on/off option as a label with a switch beside it.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.game.world.AutoBackupSettings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.accentButtonColors

/**
 * The per-instance auto-backup dialog: triggers for the automatic world backups,
 * plus how many of those copies to keep.
 */
@Composable
fun AutoBackupDialog(
    instance: Instance,
    initial: AutoBackupSettings,
    onSave: (AutoBackupSettings) -> Unit,
    onDismiss: () -> Unit,
) {
    // These values are remembered without keys, so they are seeded from `initial` only on first
    // composition. A new `initial` passed while the dialog stays open does not reset them.
    var backupBeforeLaunch by remember { mutableStateOf(initial.beforeLaunch) }
    var backupBeforeUpdates by remember { mutableStateOf(initial.beforeUpdates) }
    var everyDays by remember { mutableStateOf(initial.everyDays) }
    // An `everyDays` of 0 means the periodic backup is off. `lastDays` keeps the interval to
    // restore when the switch is turned back on. It falls back to 7 when the initial settings have
    // the periodic backup disabled.
    var lastDays by remember { mutableStateOf(if (initial.everyDays > 0) initial.everyDays else 7) }
    var keep by remember { mutableStateOf(initial.keep) }

    // Confirming builds a fresh `AutoBackupSettings` from the current state, passes it to `onSave`
    // and then closes the dialog. Cancel or dismissing the dialog drops every edit.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        AutoBackupSettings(
                            beforeLaunch = backupBeforeLaunch,
                            everyDays = everyDays,
                            beforeUpdates = backupBeforeUpdates,
                            keep = keep,
                        ),
                    )
                    onDismiss()
                },
                colors = accentButtonColors(),
            ) { Text(CommonStrings.save()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        title = { Text(AutoBackupStrings.title(instance.name)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The column is capped at 520dp wide and scrolls vertically, so all the options
                // stay reachable on short screens.
                Text(
                    AutoBackupStrings.body(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                SwitchRow(AutoBackupStrings.beforeLaunch(), backupBeforeLaunch, { backupBeforeLaunch = it })

                // Turning the switch off sets `everyDays` to 0 but leaves `lastDays` alone. For
                // example, pick 14, turn it off (`everyDays` = 0, `lastDays` = 14), then turn it
                // on again and `everyDays` is back to 14.
                SwitchRow(AutoBackupStrings.everyDays(), everyDays > 0, {
                    everyDays = if (it) lastDays else 0
                })
                // The interval chips appear only while the periodic backup is on.
                if (everyDays > 0) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip sets both `everyDays` and `lastDays`, so a later off/on toggle
                        // comes back to the chosen interval. A value of 1 gets the singular day
                        // label. If the initial interval is not in this list, no chip shows as
                        // selected until one is tapped.
                        for (d in listOf(1, 3, 7, 14, 30)) {
                            FilterChip(
                                selected = everyDays == d,
                                onClick = {
                                    everyDays = d
                                    lastDays = d
                                },
                                label = { Text(if (d == 1) AutoBackupStrings.day() else AutoBackupStrings.days(d)) },
                            )
                        }
                    }
                }

                SwitchRow(AutoBackupStrings.beforeUpdates(), backupBeforeUpdates, { backupBeforeUpdates = it })

                Text(AutoBackupStrings.keep(), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (n in listOf(1, 3, 5, 10, 20)) {
                        // As with the interval chips, a saved `keep` value outside this list
                        // leaves no chip selected, and it is saved unchanged unless the user picks
                        // one.
                        FilterChip(selected = keep == n, onClick = { keep = n }, label = { Text("$n") })
                    }
                }
                Text(
                    AutoBackupStrings.keepNote(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * The label takes all the width left after the spacer and switch, which keeps the switch at the
 * row's end. The same label text is also passed to `Switch`.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Switch(checked, onChange, label = label)
    }
}
