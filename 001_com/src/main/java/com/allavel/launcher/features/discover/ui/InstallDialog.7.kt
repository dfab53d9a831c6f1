package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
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
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.game.Rules
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.AllavelDialog
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
internal fun ModpackInstallDialog(
    context: FeatureContext,
    project: Project,
    versions: List<ProjectVersion>?,
    failure: Throwable?,
    fixedVersion: ProjectVersion?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // Re-keyed on versions, so the choice resets when the list arrives or changes, but not when
    // only fixedVersion changes. fixedVersion wins; otherwise the default is the first entry in
    // the list as passed, which need not be the newest one shown. It stays null while loading or
    // when the list is empty.
    var version by remember(versions) { mutableStateOf(fixedVersion ?: versions?.firstOrNull()) }

    // Install is enabled only once a version is set. A click starts the install and closes the
    // dialog in the same step.
    AllavelDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                enabled = version != null,
                onClick = {
                    version?.let { context.installModpack(project, it) }
                    onDismiss()
                },
            ) {
                Text(ModpacksStrings.install())
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    ) {
        Column(
            modifier = Modifier.widthIn(min = 360.dp, max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The failure check comes first, so an error shows even when a version list is also
            // present.
            when {
                failure != null -> ErrorBanner(failure.toUiText().text(), onRetry = onRetry)
                versions == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(DiscoverStrings.loadingVersions())
                }
                else -> {
                    // Options are listed newest first by datePublished. The version number is
                    // added in brackets only when it is not empty.
                    Selector(
                        label = DiscoverStrings.version(),
                        options = versions.sortedByDescending { it.datePublished },
                        selected = version,
                        labelOf = { v -> version(v) + if (v.versionNumber.isNotEmpty()) " (${v.versionNumber})" else "" },
                        onSelect = { version = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // States that installing makes a new instance.
                    IconNote(Icons.Outlined.Add, ModpacksStrings.createsInstance())
                }
            }
        }
    }
}

// Orders game version strings by the launcher's version rules.
private fun compareGameVersions(a: String, b: String): Int =
    Rules.compareVersions(a, b)
