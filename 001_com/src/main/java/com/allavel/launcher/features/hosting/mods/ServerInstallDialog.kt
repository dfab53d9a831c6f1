/*
 * Shows a dialog that previews the dependency plan for installing a mod on a server, then runs the
 * install as a background task. The plan is recomputed whenever the provider, project id, ticked
 * set or reinstall flag changes. The same preview call stores the resolved root candidate in
 * state. The confirm button works only once both the plan result and the root exist and canInstall
 * accepts them. Clicking it hands a task to the runner and closes the dialog.
 */
package com.allavel.launcher.features.hosting.mods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.content.RemoteFile
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.ui.DependencyPreview
import com.allavel.launcher.features.discover.ui.canInstall
import com.allavel.launcher.features.discover.ui.rememberInstallPlan
import com.allavel.launcher.features.discover.ui.rootAlreadyInstalled
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Boîte d'installation d'un mod sur un serveur : aperçu des dépendances,
 * puis installation lancée comme tâche d'arrière-plan.
 *
 * @param reinstall true : réinstallation délibérée, transmise à la
 *        résolution et à l'aperçu.
 */
@Composable
internal fun ServerInstallDialog(
    context: FeatureContext,
    target: ModServerTarget,
    hit: ServerModHit,
    runner: ChangeRunner,
    reinstall: Boolean,
    onDismiss: () -> Unit,
) {
    val services = context.services
    // Remembered once for this composition, so preview and install go through the same ServerMods
    // instance.
    val mods = remember { ServerMods.of(services) }
    val serverId = target.server.id
    // Ids the user ticked in the preview. Each toggle builds a new set, which changes the plan
    // keys and triggers a fresh preview.
    var ticked by remember { mutableStateOf(emptySet<String>()) }
    // allowMissing is not among the plan keys, so toggling it never re-runs the preview. It only
    // feeds canInstall and install.
    var allowMissing by remember { mutableStateOf(false) }
    // Stays null until the first preview returns. Until then, DependencyPreview receives
    // hit.placeholder() instead.
    var root by remember { mutableStateOf<Candidate?>(null) }

    // The key list holds provider, project id, ticked and reinstall. The block returns only the
    // plan half of the preview pair and writes the resolved candidate into root as a side effect.
    val plan = rememberInstallPlan(listOf(hit.provider, hit.projectId, ticked, reinstall)) {
        val (resolved, resolvedPlan) = mods.preview(serverId, hit.provider, hit.projectId, ticked, reinstall)
        root = resolved
        resolvedPlan
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(DiscoverStrings.installTitle(hit.title)) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The fallback to placeholder lets the preview render before the root is resolved.
                // The placeholder's empty fields carry no real version data.
                DependencyPreview(
                    state = plan,
                    root = root ?: hit.placeholder(),
                    target = target.instance,
                    ticked = ticked,
                    onToggleTick = { id, on -> ticked = if (on) ticked + id else ticked - id },
                    allowMissing = allowMissing,
                    onToggleMissing = { allowMissing = it },
                    replacing = reinstall,
                )
            }
        },
        dismissButton = { Row { TextButton(onClick = onDismiss) { Text("Annuler") } } },
        confirmButton = {
            val reviewed = plan?.getOrNull()
            val r = root
            AccentButton(
                // Racine déjà installée → libellé « installé ».
                if (reviewed != null && r != null && rootAlreadyInstalled(reviewed, r)) DiscoverStrings.installedBadge()
                else DiscoverStrings.install(),
                onClick = {
                    if (reviewed != null && r != null) {
                        // L'installation tourne comme tâche d'arrière-plan ;
                        // la boîte se ferme aussitôt.
                        runner.submit {
                            // The key combines server id, provider and project id, so repeated
                            // installs of one mod on one server share a key.
                            services.tasks.launch(
                                key = "server-mod-install:$serverId:${hit.provider}:${hit.projectId}",
                                group = "content",
                                title = UiText.Raw(hit.title),
                                stage = UiText.of(
                                    ServerModsStrings.installingInto,
                                    hit.title,
                                    target.server.name,
                                ),
                            ) { progress ->
                                val written = mods.install(serverId, r, reviewed, allowMissing) { p ->
                                    progress.report(p.fraction, BackgroundTasks.downloadDetail(p))
                                }
                                // One written entry is not counted as a dependency. For example, 3
                                // written entries give deps = 2 and the dependency-count message.
                                // 1 entry gives 0 and the plain message. An empty result gives -1,
                                // which also falls to the plain message.
                                val deps = written.size - 1
                                TaskDone(
                                    if (deps > 0) {
                                        // Passes deps as the last format argument, after the mod
                                        // title and server name.
                                        UiText.of(ServerModsStrings.installDoneDeps, hit.title, target.server.name, deps)
                                    } else {
                                        // Used whenever deps is zero or less.
                                        UiText.of(ServerModsStrings.installDone, hit.title, target.server.name)
                                    },
                                )
                            }.join()
                        }
                        // Runs after submit returns. The join sits inside the submitted block, so
                        // the dialog closes without waiting for the install to finish. Nothing
                        // happens on click unless the plan and root are both present.
                        onDismiss()
                    }
                },
                icon = Icons.Outlined.Download,
                enabled = reviewed != null && r != null && canInstall(reviewed, allowMissing),
            )
        },
    )
}

/** Candidat factice tant que la racine n'est pas résolue. */
private fun ServerModHit.placeholder(): Candidate =
    Candidate(
        provider = provider,
        projectId = projectId,
        versionId = "",
        versionNumber = "",
        channel = ReleaseChannel.RELEASE,
        file = RemoteFile(null, "", 0L, null, null),
        gameVersions = emptyList(),
        loaders = emptyList(),
        required = emptyList(),
        incompatible = emptyList(),
        ref = ProviderRef(projectId, "", title = title),
        pageUrl = "",
    )
