/*
 * Shows a dialog in which the user types a module name and picks one ModuleTemplate from a radio
 * list built from every enum entry. Confirming passes the typed name and the chosen template to
 * onCreate. Both values live in remembered state inside NewModuleDialog, so they survive
 * recomposition but reset when the dialog leaves composition. The private helpers at the end
 * render the localized button, title and field labels.
 */
package com.allavel.launcher.features.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke

@Composable
fun NewModuleDialog(
    onCreate: (name: String, template: ModuleTemplate) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // The template selection starts at HELLO, so one option is always selected.
    var template by remember { mutableStateOf(ModuleTemplate.HELLO) }
    // Create is enabled only while ModuleTemplates.slug(name) returns non-null, so it updates on
    // every keystroke. onCreate receives the raw typed name, not the slug, so any normalization is
    // left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onCreate(name, template) },
                enabled = ModuleTemplates.slug(name) != null,
            ) { confirmButtonLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { dismissButtonLabel() }
        },
        title = { dialogTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { nameFieldLabel() },
                    singleLine = true,
                )
                Text(ModuleTemplateStrings.template(), style = MaterialTheme.typography.labelLarge)
                // Builds one row per enum entry, in declaration order. The whole row carries the
                // selectable modifier with a radio role, so tapping the title or description also
                // selects the template.
                ModuleTemplate.entries.forEach { t ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(
                            selected = t == template,
                            onClick = { template = t },
                            role = Role.RadioButton,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the row's selectable modifier already handles
                        // taps, so accessibility services see a single radio target per row.
                        RadioButton(selected = t == template, onClick = null)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(t.title(), style = MaterialTheme.typography.titleSmall)
                            Text(
                                t.description(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Each of these helpers wraps one ModuleTemplateStrings lookup in a Text for a dialog slot.
 */
@Composable
private fun confirmButtonLabel() = Text(ModuleTemplateStrings.create())

@Composable
private fun dismissButtonLabel() = Text(ModuleTemplateStrings.cancel())

@Composable
private fun dialogTitle() = Text(ModuleTemplateStrings.dialogTitle())

@Composable
private fun nameFieldLabel() = Text(ModuleTemplateStrings.name())
