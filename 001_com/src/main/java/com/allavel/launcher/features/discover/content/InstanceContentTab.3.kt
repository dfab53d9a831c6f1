package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.features.safety.SourceVerdict
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ContentRow(
    context: FeatureContext,
    instance: Instance,
    file: ContentFile,
    update: ContentUpdate?,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onChangeVersion: () -> Unit,
    onUpdate: (ContentUpdate) -> Unit,
    locked: Boolean,
    locksOn: Boolean,
    onLock: (Boolean) -> Unit,
    verdict: SourceVerdict? = null,
    modifier: Modifier = Modifier,
) {
    // A lenyíló menü nyitott állapota.
    val menuDelegate = remember { mutableStateOf(false) }
    val match = file.match
    // The CurseForge reference is only a fallback: it is kept just when there is no primary match,
    // so at most one of the two is ever non-null.
    val cfMatch: ProviderRef? = if (match == null) file.curseforge else null
    // If fromApi yields null, or there is no match at all, the type falls back to the file's own
    // content kind.
    val type = ProjectType.fromApi(match?.projectType.orEmpty()) ?: file.kind.type
    val compact = context.windowSize.isCompact()
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // In the compact layout the actions move to their own row, so they do not share width with
        // the title column.
        if (compact) {
            // Mobil: borítókép + cím + kapcsoló a felső sorban, a műveletek ikon-gombsor a sor alján —
            // így nem szorulnak egy címhasáb szélességére.
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Without a match, the file name stands in for the title.
                    ModIcon(match?.iconUrl, file.name, match?.title ?: file.fileName, Modifier.size(40.dp))
                    Column(Modifier.weight(1f)) {
                        ContentTitle(file, match, cfMatch, verdict, context, instance, type, locked)
                    }
                    // The toggle is disabled while an operation is busy, so the enabled state
                    // cannot be flipped mid-operation.
                    Switch(checked = file.enabled, onCheckedChange = { onToggle(it) }, enabled = !busy)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The weighted spacer pushes the action buttons to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    ContentRowActions(context, instance, file, update, busy, locksOn, menuDelegate, onUpdate, onChangeVersion, onLock, onDelete)
                }
            }
        } else {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ModIcon(match?.iconUrl, file.name, match?.title ?: file.fileName, Modifier.size(40.dp))
                Column(Modifier.weight(1f)) {
                    ContentTitle(file, match, cfMatch, verdict, context, instance, type, locked)
                }
                ContentRowActions(context, instance, file, update, busy, locksOn, menuDelegate, onUpdate, onChangeVersion, onLock, onDelete)
                // The same busy rule as in the compact layout applies here.
                Switch(checked = file.enabled, onCheckedChange = { onToggle(it) }, enabled = !busy)
            }
        }
    }
}

/**
 * These helpers only read or write the state's value, so reads made during composition still
 * subscribe the caller to changes.
 */
private fun readSnapshots(snapshots: State<Map<String, ContentSnapshot>>): Map<String, ContentSnapshot> = snapshots.value

private fun readInstanceTasks(instanceTasks: State<Set<String>>): Set<String> = instanceTasks.value

private fun readUpdateTask(updateTask: State<BackgroundTask?>): BackgroundTask? = updateTask.value

private fun readKind(kind: State<ContentKind>): ContentKind = kind.value

private fun writeKind(
    kind: MutableState<ContentKind>,
    value: ContentKind,
) {
    kind.value = value
}

private fun readFilter(filter: State<String>): String = filter.value

private fun writeFilter(
    filter: MutableState<String>,
    value: String,
) {
    filter.value = value
}

private fun readUpdateState(updateState: State<UpdateState>): UpdateState = updateState.value

private fun writeUpdateState(
    updateState: MutableState<UpdateState>,
    state: UpdateState,
) {
    updateState.value = state
}

private fun readScanError(scanError: State<UiText?>): UiText? = scanError.value

private fun writeScanError(
    scanError: MutableState<UiText?>,
    text: UiText?,
) {
    scanError.value = text
}

private fun readToDelete(toDelete: State<ContentFile?>): ContentFile? = toDelete.value

private fun writeToDelete(
    toDelete: MutableState<ContentFile?>,
    file: ContentFile?,
) {
    toDelete.value = file
}

private fun readChanging(changing: State<ContentFile?>): ContentFile? = changing.value

private fun writeChanging(
    changing: MutableState<ContentFile?>,
    file: ContentFile?,
) {
    changing.value = file
}

// A blokkot az IO-diszpécseren futtatja; a hibát az értesítőn keresztül jelzi.
private fun launchIo(
    scope: CoroutineScope,
    context: FeatureContext,
    block: () -> Unit,
): Job =
    scope.launch {
        // Any exception from the block is reported to the notifier instead of propagating, so the
        // returned job still completes normally.
        try {
            // The block is plain blocking code, so it runs on the IO dispatcher to keep file work
            // off the caller's thread.
            withContext(Dispatchers.IO) { block() }
        } catch (e: Exception) {
            context.services.notifier.error(e.toUiText())
        }
    }

private fun readChangingVanilla(changingVanilla: State<Boolean>): Boolean = changingVanilla.value

private fun writeChangingVanilla(
    changingVanilla: MutableState<Boolean>,
    value: Boolean,
) {
    changingVanilla.value = value
}

// Composable-scopon kívüli suspend-hívás: a content.identify() a Composable térben nem hívható, ezért
// innen indul.
private suspend fun rescan(
    content: InstanceContent,
    instance: Instance,
    scanError: MutableState<UiText?>,
) {
    try {
        // The previous scan error stays visible while identify runs. It is cleared only after a
        // successful scan and is replaced by the new error on failure.
        content.identify(instance.id)
        writeScanError(scanError, null)
    } catch (e: Exception) {
        writeScanError(scanError, e.toUiText())
    }
}
