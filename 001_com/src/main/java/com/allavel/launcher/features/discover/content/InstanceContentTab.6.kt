package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.InstanceDiscoverDestination
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.features.trash.launcherTrash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
private fun ChangeTargetRow(
    changingVanilla: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = DiscoverStrings.modsNeedLoader(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The click only sets the flag.
        FilledTonalButton(onClick = { changingVanilla.value = true }) {
            ChangeToLabel()
        }
    }
}

@Composable
private fun ContentTypeButton(
    context: FeatureContext,
    instance: Instance,
    kind: MutableState<ContentKind>,
) {
    FilledTonalButton(onClick = {
        context.navigator.push(
            InstanceDiscoverDestination(instance.id, kind.value.type)
        )
    }) {
        OpenTypeLabel()
    }
}

private fun LazyListScope.contentFileItems(
    files: List<ContentFile>?,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    scope: CoroutineScope,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    updates: List<ContentUpdate>,
    locksOn: Boolean,
    updateTask: State<Job?>,
    toDelete: MutableState<ContentFile?>,
    changing: MutableState<Set<String>>,
    verifyOn: Boolean,
    sourceNames: Map<String, String>,
) {
    // Rows are keyed by file path so their state follows the file when the list changes.
    items(files ?: emptyList(), key = { it.path.toString() }) { file ->
        ContentFileItem(
            file,
            context,
            instance,
            updatesByPath,
            scope,
            content,
            updateState,
            updates,
            locksOn,
            updateTask,
            toDelete,
            changing,
            verifyOn,
            sourceNames,
        )
    }
}

@Composable
private fun ContentFileItem(
    file: ContentFile,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    scope: CoroutineScope,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    updates: List<ContentUpdate>,
    locksOn: Boolean,
    updateTask: State<Job?>,
    toDelete: MutableState<ContentFile?>,
    changing: MutableState<Set<String>>,
    verifyOn: Boolean,
    sourceNames: Map<String, String>,
) {
    val path = file.path.toString()
    // A null here means this file has no pending update.
    val update = updatesByPath[path]
    // busy is true whenever updateTask holds any job, so every row is marked busy during an
    // update, not just the row being updated.
    ContentRow(
        file = file,
        update = update,
        changing = path in changing.value,
        context = context,
        instance = instance,
        verifyOn = verifyOn,
        sourceName = sourceNames[path],
        busy = updateTask.value != null,
        onApply = {
            if (update != null) {
                // Only this file's update is applied; the callback puts the shared update state
                // back to Idle.
                content.applyUpdates(instance, listOf(update)) { updateState.value = UpdateState.Idle }
            }
        },
        onDelete = { toDelete.value = file },
    )
}

// Locked instances open the review step instead of applying the updates directly.
private fun applyAllUpdates(
    locksOn: Boolean,
    content: InstanceContent,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    reviewing: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
) {
    if (locksOn) {
        reviewing.value = true
    } else {
        // With locks off, every pending update is applied in one call.
        content.applyUpdates(instance, updatesByPath.values.toList()) {
            updateState.value = UpdateState.Idle
        }
    }
}

private fun trashFile(
    content: InstanceContent,
    instance: Instance,
    file: ContentFile,
    context: FeatureContext,
    scope: CoroutineScope,
    io: (CoroutineScope, () -> Unit) -> Job,
) {
    // The trash work runs through the supplied io launcher on the given scope rather than on the
    // calling thread.
    io(scope) {
        // The value returned by trash is the handle that restore needs later, so it is kept for
        // the undo action.
        val trashed = content.trash(instance.id, file)
        val trash = context.services.launcherTrash
        // The undo toast is offered only when the launcher trash is enabled; otherwise the removal
        // has no undo prompt.
        if (trash.enabled) {
            trash.undoToast(UiText.of(TrashStrings.removed, file.displayName)) {
                content.restore(instance.id, trashed, file)
            }
        }
    }
}

@Composable
private fun RowScope.UpdateAvailableLabel(update: ContentUpdate) {
    Icon(
        imageVector = Icons.Outlined.SystemUpdateAlt,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.extended.accent,
    )
    Spacer(Modifier.width(6.dp))
    val updateTo = DiscoverStrings.updateTo
    // The version number is passed as the single format argument of the updateTo text.
    val os = arrayOf<Any?>(update.latest.versionNumber)
    val label = updateTo(*os)
    Text(
        text = label,
        modifier = Modifier.width(140.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

private fun openLibraryProject(
    context: FeatureContext,
    match: ProviderRef,
    file: ContentFile,
    instance: Instance,
    menu: MutableState<Boolean>,
) {
    // The menu is closed before navigating so it does not stay open when the user returns.
    menu.value = false
    context.navigator.push(
        ProjectDestination(match.projectId, file.kind.type, instance.id, "library")
    )
}

private fun openModrinthPage(
    type: ProjectType,
    match: ProviderRef,
    menu: MutableState<Boolean>,
) {
    // The menu is closed before handing the URL to the desktop browser.
    menu.value = false
    val apiName = type.apiName
    // Falls back to the project id when the match has no slug, so a page URL can always be built.
    val slug = match.slug ?: match.projectId
    DesktopIntegration.openUrl(ModrinthClient.projectUrl(apiName, slug))
}
