package com.allavel.launcher.features.worlds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext

/** Diálogo de cópia de um mundo para outra instância. */
@Composable
private fun CopyWorldDialog(
    context: FeatureContext,
    instance: Instance,
    world: WorldEntry,
    onDismiss: () -> Unit,
) {
    // Until the provider emits, the list is empty, so the dialog can briefly show the
    // no-other-instances message.
    val instances by context.plugin.instancesProvider.collectAsState(emptyList())
    // The source instance is excluded, so a world can never be offered a copy onto the instance it
    // already lives in.
    val others = instances.filter { it.id != instance.id }
    // Selection is kept as an id rather than an Instance, so it survives the provider emitting a
    // new list; it resets when the dialog leaves composition.
    var selected by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(WorldsStrings.copyTitle(world.name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no other instances, this message replaces the prompt and the list below
                // renders no rows.
                Text(
                    if (others.isEmpty()) WorldsStrings.noOtherInstances() else WorldsStrings.copyBody(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                val listState = rememberLazyListState()
                // The height cap makes long instance lists scroll inside the dialog instead of
                // stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by id keeps each row's identity stable when instances are added or
                    // removed while the dialog is open.
                    items(others, key = { it.id }) { inst ->
                        // Linha de uma instância alvo: a linha inteira e o RadioButton marcam a seleção.
                        val isSel = selected == inst.id
                        val shape = RoundedCornerShape(6.dp)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shape)
                                .background(
                                    if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                    shape,
                                )
                                .then(
                                    if (isSel) {
                                        Modifier.border(1.dp, MaterialTheme.colorScheme.primary, shape)
                                    } else {
                                        // The unselected branch passes an empty Modifier so the
                                        // chain continues unchanged with no border.
                                        Modifier
                                    },
                                )
                                .clickable { selected = inst.id }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio sets the same id as the row click, so both targets select
                            // identically.
                            RadioButton(
                                selected = isSel,
                                onClick = { selected = inst.id },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = MaterialTheme.colorScheme.primary,
                                    unselectedColor = MaterialTheme.colorScheme.outline,
                                ),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                inst.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Só copia se a instância escolhida ainda estiver na lista.
                    others.firstOrNull { it.id == selected }?.let {
                        // If the selected id has dropped out of others, nothing is copied, yet the
                        // dialog still closes.
                        context.services.worlds.copy(instance, world.folder, world.name, it)
                    }
                    onDismiss()
                },
                enabled = selected != null,
                colors = accentButtonColors(),
            ) { Text(WorldsStrings.copyConfirm()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(WorldsStrings.cancel()) }
        },
    )
}
