package com.allavel.launcher.features.discover.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.modpacks.getModpacks
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.shell.FeatureContext

// Installs the selected modpack version, if any, and always closes the dialog.
@Composable
private fun modpackInstallButton(
    project: Project,
    selectedVersion: MutableState<ProjectVersion?>,
    context: FeatureContext,
    onDismiss: () -> Unit,
) {
    // The version is looked up again inside onClick, so the install uses whatever is selected at
    // click time. The enabled flag runs the same lookup, so the button stays disabled while it
    // yields null.
    AccentButton(
        label = DiscoverStrings.install(),
        onClick = {
            modpackVersion(selectedVersion)?.let { version ->
                context.services.getModpacks().installFromModrinth(project, version)
            }
            onDismiss()
        },
        icon = Icons.Outlined.Download,
        enabled = modpackVersion(selectedVersion) != null,
    )
}

@Composable
private fun modpackDismissButton(onDismiss: () -> Unit) {
    // Cancel only dismisses. It never touches the selected version or starts an install.
    TextButton(onClick = onDismiss) { Text(DiscoverStrings.cancel()) }
}

@Composable
private fun modpackIcon(project: Project) {
    ProjectIcon(project.iconUrl, 48.dp, ProjectType.MODPACK)
}

@Composable
private fun modpackTitle(project: Project) {
    // The title is capped at two lines and ends with an ellipsis when it runs longer.
    Text(
        DiscoverStrings.installTitle(project.title),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

// Label shown for a version: number, loaders and the newest game version.
private fun versionSummary(version: ProjectVersion): String =
    "${version.versionNumber} · " +
        "${version.loaders.joinToString { DiscoverFormat.loader(it) }} " +
        (version.gameVersions.lastOrNull().orEmpty())
