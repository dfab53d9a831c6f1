/*
 * Renders a dialog listing every SharedKind for one instance, with its current folder state and a
 * Share or Unshare button, above a text field for the common folder name. States and existing
 * names are read from the SharedFolders object when the dialog is first composed, and again
 * whenever the revision counter changes. Each button click goes through the local run helper. It
 * executes the share or unshare call on the IO dispatcher, reports the outcome through the
 * notifier, then clears busy and bumps revision. Since busy is set before the coroutine starts,
 * the buttons stay disabled until the operation finishes.
 */
package com.allavel.launcher.features.sharedfolders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The per-instance sharing dialog: for each shareable subfolder, either share
 * it into a named common folder or restore it as a local folder. Each kind's
 * warning, if it has one, is shown beneath its row.
 *
 * Backed by [SharedFolders].
 */
@Composable
fun SharedFoldersDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    // Remembered without keys, so the same SharedFolders object is used for as long as the dialog
    // stays composed, even if the context changes.
    val folders = remember { SharedFolders.of(services) }
    // Bumped after every share/unshare so the visible state and the existing
    // common folders are re-read.
    var revision by remember { mutableIntStateOf(0) }
    // Both lookups are keyed on revision and run during composition, so they are recomputed only
    // after an operation finishes, not on every keystroke in the name field.
    val states = remember(revision) { folders.states(instance.id) }
    val existing = remember(revision) { folders.names() }
    // Initialised only once, so a later revision never overwrites what the user typed. The field
    // starts with the first existing common folder name, or with "default" when there are none.
    val name = remember { mutableStateOf(existing.firstOrNull() ?: "default") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs [block] on the IO dispatcher and notifies its outcome text or its
    // error; busy disables the buttons while it runs.
    fun run(block: () -> UiText) {
        // Set synchronously before launching, so the next recomposition already shows every button
        // disabled.
        busy.value = true
        scope.launch {
            // Any exception thrown by block is caught here and sent to the notifier as an error
            // instead of crashing the dialog.
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onSuccess { services.notifier.info(it) }
                .onFailure { services.notifier.error(it.toUiText()) }
            // Runs after either outcome, once withContext has returned. A failed share therefore
            // still clears busy and still re-reads the states.
            busy.value = false
            revision++
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(CommonStrings.close()) } },
        title = { Text(SharedStrings.title()) },
        text = {
            Column(
                Modifier.widthIn(min = 380.dp, max = 520.dp).heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                IconNote(Icons.Outlined.Info, SharedStrings.intro.invoke())
                // Uses the same isValidName check as the Share button, so an invalid name both
                // marks the field as an error and disables sharing. The list of existing names is
                // shown only when at least one exists.
                OutlinedTextField(
                    value = name.value, onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(SharedStrings.sharedName()) },
                    isError = !SharedFolders.isValidName(name.value),
                    supportingText = if (existing.isNotEmpty()) {
                        { Text(SharedStrings.existing(existing.joinToString(", "))) }
                    } else null,
                )
                // Any kind missing from the states map is treated as Local, so its row offers the
                // Share button.
                SharedKind.entries.forEach { kind ->
                    val state = states[kind] ?: FolderState.Local
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(kind.title(), style = MaterialTheme.typography.titleSmall)
                            Text(
                                when (state) {
                                    is FolderState.Shared -> SharedStrings.sharedWith(state.name)
                                    FolderState.Local -> SharedStrings.local()
                                    is FolderState.LinkedElsewhere -> SharedStrings.elsewhere()
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        when (state) {
                            // Folders linked elsewhere offer no action.
                            is FolderState.LinkedElsewhere -> Unit
                            FolderState.Local -> OutlinedButton(
                                enabled = !busy.value && SharedFolders.isValidName(name.value),
                                onClick = {
                                    val target = name.value.trim()
                                    run {
                                        // The result's moved value, the size of its renamed
                                        // collection and its duplicates fill the message. For
                                        // example, two renamed entries pass 2.
                                        val r = folders.share(instance.id, kind, target)
                                        UiText.of(
                                            SharedStrings.shared,
                                            kind.folder, target, r.moved, r.renamed.size, r.duplicates,
                                        )
                                    }
                                },
                            ) { Text(SharedStrings.share()) }
                            is FolderState.Shared -> OutlinedButton(
                                enabled = !busy.value,
                                onClick = {
                                    run {
                                        // Whatever unshare returns is passed as the message's
                                        // second argument, after the kind's folder.
                                        UiText.of(
                                            SharedStrings.unshared,
                                            kind.folder, folders.unshare(instance.id, kind),
                                        )
                                    }
                                },
                            ) { Text(SharedStrings.unshare()) }
                        }
                    }
                    // A kind's warning is shown after its row whatever its state, including rows
                    // that offer no action.
                    kind.warning?.let { IconNote(Icons.Outlined.WarningAmber, it()) }
                }
            }
        },
    )
}
