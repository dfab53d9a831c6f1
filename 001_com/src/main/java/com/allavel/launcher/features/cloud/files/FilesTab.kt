/*
 * Renders the files tab for one server from a FilesViewModel. It collects the current directory,
 * listing, selection and transfer progress as state, then draws a toolbar, an optional progress
 * bar and the sorted entry list, and below them at most one dialog chosen by a local FilesDialog
 * value. Each server operation is launched in the composition's coroutine scope and its
 * ActionResult is handed to the notifier. Every dialog action closes the dialog before it starts.
 * Opening a file pushes CloudFileEditorDestination through the navigator.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Unarchive
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Hint
import com.allavel.launcher.features.cloud.ui.LoadView
import com.allavel.launcher.features.cloud.ui.formatDate
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/** The Files tab: browse the server's folders, edit text files, upload, download and manage entries. */
@Composable
fun FilesTab(context: FeatureContext, server: ServerSummary, vm: FilesViewModel) {
    val services = context.services
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    val dir by vm.dir.collectAsState()
    val listing by vm.listing.state.collectAsState()
    val selected by vm.selected.collectAsState()
    val transfer by vm.transfer.collectAsState()
    // Null means no dialog is shown; setting a FilesDialog value shows that one and replaces any
    // other.
    var dialog by remember { mutableStateOf<FilesDialog?>(null) }
    // Resolved during composition and captured by the upload click handler below.
    val uploadTitle = CloudFilesStrings.uploadTitle()

    // This local run shadows the standard library run inside FilesTab, so the run { ... } calls
    // below launch a suspend action and pass its result to the notifier.
    fun run(block: suspend () -> ActionResult) {
        scope.launch { services.notifier.showResult(block()) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (server.look == com.allavel.launcher.features.cloud.api.ServerLook.SLEEPING) Hint(CloudFilesStrings.sleepingHint())
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty dir stands for the root: the Up button is then hidden and the path label
            // reads "/".
            OutlinedButton(onClick = { vm.open("") }, content = ComposableSingletonsFilesTab.homeButtonContent)
            if (dir.isNotEmpty()) TooltipIconButton(Icons.AutoMirrored.Outlined.ArrowBack, CloudFilesStrings.up(), { vm.up() })
            // For example, dir "plugins/maps" is shown as "/plugins/maps".
            Text("/$dir", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { scope.launch { uploadPicked(services, vm, uploadTitle) } },
                content = ComposableSingletonsFilesTab.uploadButtonContent)
            OutlinedButton(onClick = { dialog = FilesDialog.NewFile }, content = ComposableSingletonsFilesTab.newFileButtonContent)
            OutlinedButton(onClick = { dialog = FilesDialog.NewFolder }, content = ComposableSingletonsFilesTab.newFolderButtonContent)
            // Each bulk action copies the current selection into its dialog, so the dialog keeps
            // those names even if the selection changes later.
            if (selected.isNotEmpty()) {
                Text(CloudFilesStrings.selected(selected.size))
                OutlinedButton(onClick = { dialog = FilesDialog.Move(selected) }, content = ComposableSingletonsFilesTab.moveButtonContent)
                OutlinedButton(onClick = { dialog = FilesDialog.Compress(selected) }, content = ComposableSingletonsFilesTab.compressButtonContent)
                OutlinedButton(onClick = { dialog = FilesDialog.Delete(selected) }, content = ComposableSingletonsFilesTab.deleteButtonContent)
            }
        }
        // fraction stays null unless total is known and positive. For example, 3000 of 12000 bytes
        // gives 0.25, and a done count past total is clamped to 1.
        transfer?.let { t ->
            LabeledProgress(
                label = t.label,
                fraction = t.total?.takeIf { it > 0 }?.let { (t.done.toFloat() / it).coerceIn(0f, 1f) },
                detail = Formatters.bytes(t.done),
            )
        }
        // The reload lambda is what LoadView receives as its retry action for the listing.
        LoadView(listing, { vm.listing.reload() }) { files ->
            if (files.isEmpty()) Hint(CloudFilesStrings.empty())
            else Row(verticalAlignment = Alignment.CenterVertically) {
                // The box is checked when the selection has as many names as the listing. A click
                // passes every listed name to selectAll.
                Checkbox(selected.size == files.size, { vm.selectAll(files.map { it.name }) })
                Text(CloudFilesStrings.selectAll())
            }
            // Folders come first because false sorts before true for !isDirectory, and names are
            // then compared in lower case. For example, file "b", folder "Z" and file "A" are
            // listed as Z, A, b.
            files.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).forEach { f ->
                val path = RemotePaths.join(dir, f.name)
                val editable = EditorRules.canOpen(f)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(f.name in selected, { vm.toggle(f.name) })
                    Icon(if (f.isDirectory) Icons.Outlined.Folder else Icons.Outlined.Description, null, Modifier.size(20.dp))
                    Column(
                        Modifier.weight(1f).clickable(enabled = f.isDirectory || editable) {
                            if (f.isDirectory) vm.open(path)
                            else context.navigator.push(CloudFileEditorDestination(vm.serverId, path, f.size, server.id == null))
                        },
                    ) {
                        Text(f.name, style = MaterialTheme.typography.bodyLarge)
                        // Folders show only the date, and a null modifiedAt is left out. The
                        // remaining parts are joined with " · ".
                        Hint(listOfNotNull(if (f.isDirectory) null else Formatters.bytes(f.size),
                            f.modifiedAt?.let { formatDate(it) }).joinToString(" · "))
                    }
                    if (editable) TooltipIconButton(Icons.Outlined.Edit, CloudFilesStrings.edit(), {
                        context.navigator.push(CloudFileEditorDestination(vm.serverId, path, f.size, server.id == null))
                    })
                    if (f.isArchive) TooltipIconButton(Icons.Outlined.Unarchive, CloudFilesStrings.extract(), { run { decompressFile(vm, f) } })
                    if (!f.isDirectory) TooltipIconButton(Icons.Outlined.Download, CloudFilesStrings.download(), {
                        scope.launch {
                            // A null target ends the coroutine without any message; the language
                            // read during composition is passed to the picker.
                            val target = chooseSaveTarget(language, f.name) ?: return@launch
                            services.notifier.showResult(vm.download(f.name, target))
                        }
                    })
                    TooltipIconButton(Icons.Outlined.DriveFileRenameOutline, CloudFilesStrings.rename(), { dialog = FilesDialog.Rename(f.name) })
                }
            }
        }
    }

    // Dialogs are drawn after the column, and nothing more is drawn when none is open.
    val d = dialog ?: return
    when (d) {
        is FilesDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text(CloudFilesStrings.deleteTitle(d.names.size)) },
            text = { Text(CloudFilesStrings.deleteBody(d.names.joinToString(", "))) },
            confirmButton = {
                TextButton(onClick = { dialog = null; run { deleteNames(vm, d) } }) {
                    Text(CloudFilesStrings.delete(), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text(CommonStrings.cancel()) } },
        )
        else -> {
            // Delete is handled above, and its arm here only keeps the when exhaustive. Move
            // starts with the current dir, and Compress starts with "archive.zip".
            val (title, initial) = when (d) {
                FilesDialog.NewFile -> CloudFilesStrings.newFile() to ""
                FilesDialog.NewFolder -> CloudFilesStrings.newFolder() to ""
                is FilesDialog.Rename -> CloudFilesStrings.rename() to d.name
                is FilesDialog.Move -> CloudFilesStrings.moveTitle(d.names.size) to dir
                is FilesDialog.Compress -> CloudFilesStrings.compressTitle(d.names.size) to "archive.zip"
                is FilesDialog.Delete -> "" to ""
            }
            // Keyed on d, so opening a different dialog resets the field to that dialog's initial
            // text.
            var value by remember(d) { mutableStateOf(initial) }
            val label = when (d) {
                is FilesDialog.Move -> CloudFilesStrings.moveTarget()
                is FilesDialog.Compress -> CloudFilesStrings.archiveName()
                else -> CloudFilesStrings.name()
            }
            // Input is cut to 255 characters, and on confirm the value is trimmed before the
            // dialog closes. Blank input is allowed only for Move, because its initial value is
            // dir, which is empty at the root.
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text(title) },
                text = {
                    OutlinedTextField(value, { value = it.take(255) }, label = { Text(label) }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val v = value.trim()
                            dialog = null
                            run {
                                // Each dialog kind sends the trimmed value to its own helper, and
                                // the local run reports that helper's result.
                                when (d) {
                                    FilesDialog.NewFile -> newFile(vm, v)
                                    FilesDialog.NewFolder -> newFolder(vm, v)
                                    is FilesDialog.Rename -> renameFile(vm, d, v)
                                    is FilesDialog.Move -> moveSelection(vm, d, v)
                                    is FilesDialog.Compress -> compressNames(vm, d, v)
                                    is FilesDialog.Delete -> deleteNames(vm, d)
                                }
                            }
                        },
                        enabled = value.isNotBlank() || d is FilesDialog.Move,
                    ) { Text(CommonStrings.save()) }
                },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text(CommonStrings.cancel()) } },
            )
        }
    }
}
