package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Install button of the dialog, labelled:
 *  - DiscoverStrings.installedBadge() when the root project is already installed
 *  - DiscoverStrings.reinstall() when [again] is set
 *  - DiscoverStrings.install() otherwise
 */
@Composable
private fun InstallActionButton(
    selected: Pair<Instance, *>?,
    type: ProjectType,
    plan: Result<InstallPlan>?,
    candidate: Candidate?,
    services: AppServices,
    onDismiss: () -> Unit,
    selectedVersion: MutableState<ProjectVersion?>,
    world: MutableState<String?>,
    again: MutableState<Boolean>,
    allowMissing: MutableState<Boolean>,
) {
    val instance = selected?.first
    val version = selectedVersion.value
    // A world is required only for data packs; other project types need just an instance and a
    // version.
    val ready = instance != null && version != null &&
        (type != ProjectType.DATA_PACK || world.value != null)
    val resolvedPlan = plan?.getOrNull()
    val alreadyInstalled = resolvedPlan != null && candidate != null && rootAlreadyInstalled(resolvedPlan, candidate)

    // The installed badge wins over reinstall, so the label does not change while the root project
    // is already installed, even with again set.
    val label = when {
        alreadyInstalled -> DiscoverStrings.installedBadge()
        again.value -> DiscoverStrings.reinstall()
        else -> DiscoverStrings.install()
    }

    // Enabled only once the reviewed plan can be installed, honouring the allow-missing choice.
    AccentButton(
        text = label,
        onClick = remember(instance, version, candidate, resolvedPlan, services, onDismiss) {
            {
                // The dialog is closed only after the install has been started; a click with any
                // piece missing does nothing.
                if (instance != null && version != null && candidate != null && resolvedPlan != null) {
                    // allowMissing is read when clicked, not captured, so it need not be a
                    // remember key to pick up the latest choice.
                    services.content.install(instance, candidate, resolvedPlan, allowMissing.value)
                    onDismiss()
                }
            }
        },
        icon = Icons.Outlined.Download,
        enabled = ready && resolvedPlan != null &&
            canInstall(resolvedPlan, allowMissing.value),
    )
}

/**
 * Row with the optional install-again button (shown while the root project is already
 * installed and [again] is not set) and the dismiss button.
 */
@Composable
private fun InstallButtonRow(
    plan: Result<InstallPlan>?,
    candidate: Candidate?,
    onDismiss: () -> Unit,
    again: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val alreadyInstalled = plan?.getOrNull() != null &&
            candidate != null && rootAlreadyInstalled(plan.getOrNull()!!, candidate)
        // Setting again hides this button, so it can be pressed at most once while again stays
        // set.
        if (alreadyInstalled && !again.value) {
            TextButton(onClick = { again.value = true }) { againLabel() }
        }
        TextButton(onClick = onDismiss) { dismissLabel() }
    }
}

@Composable
private fun InstallDialogIcon(project: Project, type: ProjectType) {
    ProjectIcon(url = project.iconUrl, size = 48.dp, fallback = type)
}

@Composable
private fun InstallDialogTitle(title: String) {
    Text(
        text = title,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Marks creation as running and launches the instance creation for [project] on [scope].
 */
private fun startCreate(
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    suggestion: Pair<String, String>,
    services: AppServices,
    project: Project,
    selectedId: MutableState<String?>,
    createError: MutableState<String?>,
): Unit {
    // Creation is marked as running before the coroutine starts, so the running state is visible
    // right away; runCreate receives the same flag.
    creating.value = true
    scope.launch { runCreate(suggestion, services, project, selectedId, createError, creating) }
}
