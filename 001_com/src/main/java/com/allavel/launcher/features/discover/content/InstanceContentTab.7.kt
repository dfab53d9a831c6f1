package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.curseforge.ui.CfProjectDestination
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

private fun openCfProjectPage(
    cfMatch: ProviderRef,
    menu: MutableState<Boolean>,
    context: FeatureContext,
    file: ContentFile,
    instance: Instance,
) {
    // Every handler here closes the menu before acting, so it is dismissed even when the action
    // itself does nothing or fails.
    setMenuExpanded(menu, false)
    // A projectId that doesn't parse as an integer navigates nowhere, but the menu has already
    // closed above, so the click just dismisses it.
    cfMatch.projectId.toIntOrNull()?.let { projectId ->
        context.navigator.push(
            CfProjectDestination(
                projectId,
                file.kind.type,
                instance.id,
                "library",
            ),
        )
    }
}

private fun openWebsite(
    url: String,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    DesktopIntegration.openUrl(url)
}

private fun changeVersion(
    onChangeVersion: () -> Unit,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    onChangeVersion()
}

/**
 * The label names the action the click performs: "unlock" while locked, "lock" otherwise.
 */
@Composable
private fun lockLabel(locked: Boolean) {
    Text(
        if (locked) ContentUpdateStrings.unlockVersion() else ContentUpdateStrings.lockVersion(),
    )
}

private fun toggleLock(
    onLock: (Boolean) -> Unit,
    locked: Boolean,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    // Passes the requested new state, the inverse of the current one, so one entry both locks and
    // unlocks.
    onLock(!locked)
}

@Composable
private fun lockIcon(locked: Boolean) {
    // The icon matches the label's action, so a locked row shows the open lock.
    Icon(
        if (locked) Icons.Outlined.LockOpen else Icons.Outlined.Lock,
        contentDescription = null,
    )
}

private fun openFolder(
    file: ContentFile,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    // This opens the directory that holds the file, not the file itself.
    DesktopIntegration.openFolder(file.path.parent)
}

private fun deleteClick(
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    onDelete()
}

@Composable
private fun ColumnScope.contentRowMenu(
    match: ProviderRef?,
    context: FeatureContext,
    file: ContentFile,
    instance: Instance,
    type: ProjectType,
    cfMatch: ProviderRef?,
    busy: Boolean,
    onChangeVersion: () -> Unit,
    locksOn: Boolean,
    onLock: (Boolean) -> Unit,
    locked: Boolean,
    onDelete: () -> Unit,
    menu: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Entries for a row matched on a provider.
    match?.let { match ->
        DropdownMenuItem(
            text = { Text(ContentUpdateStrings.openInLibrary()) },
            onClick = remember(context, match, file, instance) {
                {
                    openProviderDestination(context, match, file, instance, menu)
                }
            },
            leadingIcon = { Icon(Icons.Outlined.LibraryBooks, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(ContentUpdateStrings.openOnProvider()) },
            onClick = remember(type, match) {
                {
                    openProviderPage(type, match, menu)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
        )
    }
    // CurseForge-matched row without a provider match: open its project page.
    if (match == null && cfMatch != null) {
        // The CurseForge entries appear only when there is no provider match, so a row never gets
        // both sets of "open" entries.
        DropdownMenuItem(
            text = { Text(ContentUpdateStrings.openOnCurseForge()) },
            onClick = remember(cfMatch, context, file, instance) {
                {
                    openCfProjectPage(cfMatch, menu, context, file, instance)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
        )
        // The project's own website, when it has one.
        cfMatch.websiteUrl?.takeIf { it.isNotBlank() }?.let { website ->
            DropdownMenuItem(
                text = { Text(ContentUpdateStrings.openWebsite()) },
                onClick = remember(website) { { openWebsite(website, menu) } },
                leadingIcon = { Icon(Icons.Outlined.Public, contentDescription = null) },
            )
        }
    }
    // Changing version needs some match to resolve versions from, and it is disabled while the row
    // is busy.
    if (match != null || cfMatch != null) {
        DropdownMenuItem(
            text = { Text(ContentUpdateStrings.changeVersion()) },
            onClick = remember(onChangeVersion) { { changeVersion(onChangeVersion, menu) } },
            leadingIcon = { Icon(Icons.Outlined.SwapHoriz, contentDescription = null) },
            enabled = !busy,
        )
    }
    // The lock entry is hidden entirely, not just disabled, when locking is off.
    if (locksOn) {
        DropdownMenuItem(
            text = { lockLabel(locked) },
            onClick = remember(onLock, locked) { { toggleLock(onLock, locked, menu) } },
            leadingIcon = { lockIcon(locked) },
        )
    }
    // Opening the folder is always offered and stays enabled even while busy.
    DropdownMenuItem(
        text = { Text(ContentUpdateStrings.openFolder()) },
        onClick = remember(file) { { openFolder(file, menu) } },
        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
    )
    // Delete is disabled while busy, as is changing version.
    DropdownMenuItem(
        text = { Text(ContentUpdateStrings.deleteVersion()) },
        onClick = remember(onDelete) { { deleteClick(onDelete, menu) } },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        enabled = !busy,
    )
}
