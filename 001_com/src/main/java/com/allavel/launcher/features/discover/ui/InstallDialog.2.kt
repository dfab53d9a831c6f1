package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.model.ManifestVersion
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The non-modpack install dialog: pick an existing instance or create a new one with a
 * game (and loader, for mods) matching the one the project targets. A modpack goes
 * through [ModpackInstallDialog] instead.
 */
@Composable
private fun InstallDialog(
    context: FeatureContext,
    project: Project,
    versions: List<ProjectVersion>?,
    failure: Throwable?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // Recomputed only when the versions list changes. It stays null while versions are still
    // loading.
    val suggested = remember(versions) {
        versions?.let { suggestInstance(it, project.projectType) }
    }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<UiText?>(null) }

    AlertDialog(
        onDismiss = onDismiss,
        title = {
            Text(
                if (project.projectType == ProjectType.MODPACK) {
                    LauncherText.localized(Res.string.discover_project_detail_install_modpack_title_prefix, project.title)
                } else {
                    LauncherText.localized(Res.string.discover_project_detail_install_title_prefix, project.title)
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Branch order matters: a failure is shown before the loading and empty states are
                // checked.
                when {
                    failure != null ->
                        Text(localizeFailure(failure), color = MaterialTheme.colorScheme.error)
                    versions == null -> Text(LauncherText.localized(Res.string.discover_project_detail_loading_versions))
                    // A null suggestion, meaning no qualifying version or no supported loader,
                    // gets the same message as an empty list.
                    versions.isEmpty() || suggested == null -> Text(LauncherText.localized(Res.string.discover_project_detail_install_no_minecraft_versions))
                    else -> {
                        val (mcVersion, loader) = suggested
                        Text(
                            LauncherText.localized(
                                Res.string.discover_project_detail_install_suggested_format,
                                mcVersion,
                                instanceLoaderLabel(loader),
                            )
                        )
                        selectedId?.let { instanceId ->
                            val sel = context.instances.instances.first { it.id == instanceId }
                            Text(LauncherText.localized(Res.string.discover_project_detail_install_from_instance_format, sel.name, sel.gameVersion))
                        }
                        createError?.let { Text(localizeFailure(it), color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(LauncherText.localized(Res.string.action_cancel)) } },
        confirmButton = {
            when {
                failure != null -> TextButton(onRetry) { Text(LauncherText.localized(Res.string.action_retry)) }
                // No confirm button while loading or when nothing can be installed. These
                // conditions mirror the body's branches.
                versions == null || versions.isEmpty() || suggested == null -> Unit
                // A selected instance switches the confirm action from creating a new instance to
                // installing into that one.
                selectedId != null -> Button(
                    enabled = !creating,
                    onClick = {
                        val source = context.contentSource ?: return@Button
                        creating = true
                        createError = null
                        context.appScope.launch {
                            // Read again inside the coroutine, and nothing is installed if the
                            // selection was cleared meanwhile.
                            val targetId = selectedId ?: return@launch
                            // installTo returns null on success, otherwise the text to show. That
                            // text is this message.
                            val failureText = LauncherText.localized(Res.string.discover_project_detail_install_failed)
                            val failed = source.installTo(
                                context.instances, targetId, project, ContentKind.MOD, versions,
                                failure = failureText,
                            )
                            // Reset before the result is handled, so the button re-enables on both
                            // success and failure.
                            creating = false
                            when {
                                failed != null -> createError = failed
                                else -> { selectedId = null; onDismiss() }
                            }
                        }
                    },
                ) { Text(LauncherText.localized(Res.string.discover_project_detail_install_button)) }
                else -> Button(
                    enabled = !creating,
                    onClick = {
                        val (mcVersion, loader) = suggested
                        val source = context.contentSource ?: return@Button
                        val processManager = context.processManager ?: return@Button
                        creating = true
                        createError = null
                        context.appScope.launch {
                            // flatMap runs the content transfer only on an instance that was
                            // created, so a failed create skips the transfer.
                            err(
                                context.instances.create(mcVersion, loader)
                                    .flatMap { instance ->
                                        context.instances.installContentByTransfer(
                                            context.paths, source, instance.id, project,
                                            processManager, ContentKind.MOD, versions,
                                        )
                                    }
                            )
                                .onJust {
                                    selectedId = null
                                    onDismiss()
                                }
                                .onNothing { createError = LauncherText.localized(Res.string.discover_project_detail_install_failed) }
                            // Cleared after either outcome, so the create button is enabled again
                            // after a failure.
                            creating = false
                        }
                    },
                ) { Text(LauncherText.localized(Res.string.discover_project_detail_install_create_button, suggested.first, instanceLoaderLabel(suggested.second))) }
            }
        },
    )
}

/**
 * The modpack install dialog: a modpack brings its own instance, so only the version is
 * picked here. [fixedVersion], when given, is preselected; otherwise the preferred
 * version among those with a file.
 */
@Composable
private fun ModpackInstallDialog(
    context: FeatureContext,
    project: Project,
    versions: List<ProjectVersion>?,
    failure: Throwable?,
    fixedVersion: ProjectVersion?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // Keyed on versions, so a freshly loaded list re-runs the preselection and replaces any
    // earlier choice. Only versions with a primary file are candidates, the same set listed below.
    var version by remember(versions) {
        mutableStateOf(
            fixedVersion ?: versions?.let { list ->
                ModrinthSource.pickPreferred(list.filter { v -> v.primaryFile != null })
            }
        )
    }

    // Install stays disabled until a version is chosen, and the dialog closes right after handing
    // the choice to installModpack.
    AlertDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                enabled = version != null,
                onClick = {
                    val chosen = version ?: return@Button
                    context.installModpack(project, chosen)
                    onDismiss()
                },
            ) { Text(LauncherText.localized(Res.string.discover_project_detail_install_button)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(LauncherText.localized(Res.string.action_cancel)) } },
        icon = { ProjectIcon(project) },
        title = {
            Text(LauncherText.localized(Res.string.discover_project_detail_install_modpack_title_prefix, project.title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when {
                    // Retry sits in the body because the confirm slot always holds the install
                    // button.
                    failure != null -> {
                        Text(localizeFailure(failure), color = MaterialTheme.colorScheme.error)
                        TextButton(onRetry) { Text(LauncherText.localized(Res.string.action_retry)) }
                    }
                    versions == null -> Text(LauncherText.localized(Res.string.discover_project_detail_loading_versions))
                    else -> versions.filter { it.primaryFile != null }.forEach { v ->
                        TextButton(onClick = { version = v }, enabled = v != version) { Text(v.name) }
                    }
                }
            }
        },
    )
}

/**
 * The Minecraft release and loader a fresh instance would be created with: the highest
 * release of the preferred version that has a file and a release game version. A mod
 * takes the first of fabric, neoforge, quilt and forge the version declares; anything
 * else gets vanilla. `null` when no version qualifies or a mod declares none of those
 * loaders.
 */
private fun suggestInstance(versions: List<ProjectVersion>, type: ProjectType): Pair<String, LoaderType>? {
    // Filtering before the pick keeps the preferred version from being one with no file or no
    // release game version, which would leave nothing to suggest.
    val newest = ModrinthSource.pickPreferred(versions.filter { it.primaryFile != null && it.gameVersions.any(ManifestVersion::isReleaseId) })
        ?: return null
    // The highest release wins by numeric comparison, so ["1.19.2", "1.20.4", "1.20.1"] gives
    // "1.20.4". The filter above guarantees at least one release id here.
    val mc = newest.gameVersions.filter(ManifestVersion::isReleaseId)
        .maxWithOrNull { a, b -> compareGameVersions(a, b) } ?: return null
    val loader = when (type) {
        // List order sets priority, so a version declaring both fabric and quilt gets FABRIC. A
        // mod with none of these returns null, and the dialog shows the no-versions message
        // instead of offering a vanilla instance.
        ProjectType.MOD -> listOf(
            "fabric" to LoaderType.FABRIC,
            "neoforge" to LoaderType.NEOFORGE,
            "quilt" to LoaderType.QUILT,
            "forge" to LoaderType.FORGE,
        ).firstOrNull { it.first in newest.loaders }?.second ?: return null
        else -> LoaderType.VANILLA
    }
    return mc to loader
}

/**
 * The Minecraft versions listed in a Modrinth [ProjectVersion] that the given [loader]
 * supports, sorted oldest to newest.
 */
internal fun ProjectVersion.versionsForLoader(loader: LoaderType): List<String> =
    gameVersions.filter { ManifestVersion.isReleaseId(it) && loader in supportedLoadersFor(it) }
        .sortedWith { a, b -> compareGameVersions(a, b) }

/**
 * Compares two Minecraft version ids dot-segment by dot-segment — 1.10 sorts after
 * 1.9, never after 1.2 the way a plain string sort would read. Only called on ids
 * already known to be [ManifestVersion.isReleaseId].
 */
private fun compareGameVersions(a: String, b: String): Int {
    // Every segment must parse as an Int, otherwise toInt throws NumberFormatException.
    val aParts = a.split('.').map(String::toInt)
    val bParts = b.split('.').map(String::toInt)
    val length = maxOf(aParts.size, bParts.size)
    for (i in 0 until length) {
        // Segments missing from the shorter id count as zero, so "1.20" equals "1.20.0". For
        // "1.10" against "1.9" the second segment gives 10 - 9 = 1, so 1.10 sorts higher.
        val delta = aParts.getOrElse(i) { 0 } - bParts.getOrElse(i) { 0 }
        if (delta != 0) return delta
    }
    return 0
}
