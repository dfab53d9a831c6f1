package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.allavel.launcher.content.Compatibility
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.discover
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.Dimensions

/**
 * Dialogue d'installation : version → destination → choix des optionnelles → aperçu dry-run →
 * confirmation.
 *
 * [preferredInstanceId] est présélectionnée si elle est compatible.
 * [fixedVersion] est retenue quand elle convient à l'instance choisie.
 */
@Composable
fun InstallDialog(
    context: FeatureContext,
    project: Project,
    type: ProjectType,
    knownVersions: List<ProjectVersion>?,
    fixedVersion: ProjectVersion?,
    preferredInstanceId: String?,
    onDismiss: () -> Unit,
    reinstall: Boolean = false,
) {
    val services = context.services
    services.discover
    var reload by remember { mutableIntStateOf(0) }
    val versionsState by
        produceState<Result<List<ProjectVersion>>?>(knownVersions?.let { Result.success(it) }, project.id, reload) {
            // A positive reload counter means the user asked for a refresh, so the cached list is
            // dropped and fetched again.
            if (reload > 0) {
                value = null // re-fetch explicite demandé par l'utilisateur
            }
            // The fetch only runs while there is no result yet, so versions passed in as
            // knownVersions are shown without a network call on first composition.
            if (value == null) {
                value =
                    runCatching {
                        // Data packs ask only for versions with the "datapack" loader; every other
                        // type passes an empty loader list.
                        services.modrinth.versions(
                            project.id,
                            loaders = if (type == ProjectType.DATA_PACK) listOf("datapack") else emptyList(),
                        )
                    }
            }
        }
    val title = DiscoverStrings.installTitle(project.title)
    val versions = versionsState?.getOrNull()
    val failure = versionsState?.exceptionOrNull()
    // Modpacks get their own dialog and return here, so they never collect instance or snapshot
    // state and never use the selection logic below.
    if (type == ProjectType.MODPACK) {
        ModpackInstallDialog(context, project, versions, failure, fixedVersion, onDismiss) { reload++ }
        return
    }
    val instancesState by services.instances.state.collectAsState()
    val snapshots by services.content.snapshots.collectAsState()
    // Instances sur lesquelles au moins une version rentre, plus récemment jouées d'abord.
    val compatible =
        remember(versions, instancesState) {
            // Stays null while versions are loading, which keeps the spinner up. An empty list
            // instead means the versions loaded but no instance fits.
            versions?.let { all ->
                instancesState.instances
                    .mapNotNull { instance ->
                        val fits =
                            all
                                .filter { Compatibility.isCompatible(it, instance, type) && it.primaryFile != null }
                                .sortedByDescending { it.datePublished }
                        // Instances with no fitting version are dropped. Versions without a
                        // primary file never count as fitting, since there would be nothing to
                        // download.
                        if (fits.isEmpty()) null else instance to fits
                    }.sortedByDescending { it.first.lastPlayedAt ?: it.first.createdAt }
            }
        }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var selectedVersion by remember { mutableStateOf<ProjectVersion?>(null) }
    var world by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<Throwable?>(null) }
    var ticked by remember { mutableStateOf(setOf<String>()) }
    var allowMissing by remember { mutableStateOf(false) }
    // Starts from the reinstall argument, but the user can toggle it afterwards.
    var again by remember { mutableStateOf(reinstall) }
    val scope = rememberCoroutineScope()

    // L'instance choisie pilote les versions proposées et les mondes.
    val selected = compatible?.firstOrNull { it.first.id == selectedId }
    // Présélection : l'instance d'entrée si compatible, sinon la plus récente.
    LaunchedEffect(compatible) {
        val list = compatible ?: return@LaunchedEffect
        // The user's choice is kept unless a reload removed that instance from the compatible
        // list.
        if (selectedId == null || list.none { it.first.id == selectedId }) {
            // Falls back to the first entry, which is the most recently played or created
            // instance. The result is null only when the list is empty.
            selectedId = list.firstOrNull { it.first.id == preferredInstanceId }?.first?.id
                ?: list.firstOrNull()?.first?.id
        }
    }
    // On amorce l'index local de l'instance au besoin.
    LaunchedEffect(selectedId) {
        val id = selectedId ?: return@LaunchedEffect
        // The background identification only starts when the instance has no snapshot yet.
        if (services.content.snapshots.value[id] == null) {
            services.content.identifyInBackground(id)
        }
    }
    // La version suit l'instance : épinglée si elle rentre, sinon auto-résolue.
    LaunchedEffect(selectedId, compatible) {
        val fits = selected?.second ?: return@LaunchedEffect
        // A fixed version is used only if it is among this instance's fits; otherwise one is
        // picked from the fits. The world is reset so the list of the new instance can fill it.
        selectedVersion = fixedVersion?.takeIf { v -> fits.any { it.id == v.id } }
            ?: ModrinthSource.pickPreferred(fits)
        world = null
    }
    // Only data packs look up worlds. For every other type the list stays empty, so no world is
    // ever required.
    val worlds by produceState(emptyList<String>(), selectedId, type) {
        value =
            selected?.first
                ?.takeIf { type == ProjectType.DATA_PACK }
                ?.let { services.content.worlds(it) }
                .orEmpty()
    }
    LaunchedEffect(worlds) {
        // Fills in the first world only when none is chosen, so a world the user picked is not
        // overwritten.
        if (world == null) world = worlds.firstOrNull()
    }
    // Le Candidate ne dépend que de la version choisie.
    val candidate = remember(selectedVersion) { selectedVersion?.let { ModrinthSource.candidateOf(it, project) } }
    // Une cible par type : un monde pour les datapacks, sinon le dossier donné par ContentKind.
    val installTarget =
        if (type == ProjectType.DATA_PACK) {
            world?.let { InstallTarget.World(it) }
        } else {
            // When ContentKind has no folder for the type, there is no target, so no plan is
            // computed and confirm stays disabled.
            ContentKind.of(type)?.let { InstallTarget.Folder(it) }
        }
    // Aperçu dry-run, recalculé quand la clé change.
    val planInstance = selected?.first
    // Any change to the instance, version, target, optional choices or reinstall flag gives a new
    // key and a new dry-run.
    val planKey = listOf(planInstance?.id, candidate?.versionId, installTarget, ticked, again)
    val planFlow: (suspend () -> InstallPlan)? =
        if (planInstance == null || candidate == null || installTarget == null) {
            null
        } else {
            { services.content.plan(planInstance, type, candidate, installTarget, ticked = ticked, reinstall = again) }
        }
    val plan = rememberInstallPlan(planKey, planFlow)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val p = plan?.getOrNull()
            val inst = selected?.first
            val ready =
                p != null && inst != null && candidate != null && selectedVersion != null &&
                    (type != ProjectType.DATA_PACK || world != null) &&
                    (p.missing.isEmpty() || allowMissing)
            TextButton(
                onClick =
                    confirm@{
                        if (p == null || inst == null || candidate == null) return@confirm
                        // An empty plan without reinstall starts nothing, and the button only
                        // closes the dialog. Otherwise the install runs in the background, so the
                        // dialog closes right away.
                        if (!p.empty || again) {
                            services.content.installInBackground(
                                inst,
                                candidate.versionId,
                                p,
                                allowPartial = allowMissing,
                                reinstall = again,
                            )
                        }
                        onDismiss()
                    },
                enabled = ready,
            ) {
                // Reads "done" in the same case where confirm installs nothing.
                Text(if (p?.empty == true && !again) DiscoverStrings.done() else DiscoverStrings.install())
            }
        },
        dismissButton = {
            val nothingToDo = plan?.getOrNull()?.empty == true && candidate != null && !again
            TextButton(onClick = onDismiss) {
                Text(if (nothingToDo) DiscoverStrings.close() else DiscoverStrings.cancel())
            }
        },
        icon = {
            ProjectIcon(project = project, type = type)
        },
        title = {
            Text(title)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
                when {
                    // A failed fetch takes priority over the loading states. Retrying bumps
                    // reload, which clears the result and fetches again.
                    failure != null ->
                        InstallRetry(onRetry = { reload++ })

                    versions == null -> InstallCentered { CircularProgressIndicator() }

                    compatible == null -> InstallCentered { CircularProgressIndicator() }
                    compatible.isEmpty() ->
                        InstallText(
                            DiscoverStrings.noCompatibleInstance(),
                            color = MaterialTheme.colorScheme.error,
                        )

                    else -> {
                        // Destination
                        Text(
                            text = DiscoverStrings.installDestination(),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        compatible.forEach { (instance, _) ->
                            ChoiceRow(
                                selected = selectedId == instance.id,
                                label = instance.name,
                                description = versionLabel(instance),
                                onClick = { selectedId = instance.id },
                            )
                        }
                        // Version (figée quand une version fixe est donnée)
                        if (fixedVersion == null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = DiscoverStrings.installVersion(),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // The extra button only appears when the selected instance sees
                                // fewer versions than were fetched. It reloads the list.
                                if (versions.size > (selected?.second?.size ?: 0)) {
                                    TextButton(
                                        onClick = {
                                            // Recharge la liste des versions.
                                            reload++
                                        },
                                        modifier = Modifier.padding(start = Dimensions.spaceS),
                                    ) {
                                        Text(DiscoverStrings.showMore())
                                    }
                                }
                            }
                            selected?.second?.forEach { v ->
                                ChoiceRow(
                                    selected = selectedVersion?.id == v.id,
                                    label = "${v.versionNumber} — ${v.versionType.name}",
                                    description = v.loaders.joinToString(", "),
                                    onClick = { selectedVersion = v },
                                )
                            }
                        }
                        // Destination précise pour les datapacks : le monde.
                        if (type == ProjectType.DATA_PACK) {
                            Text(
                                text = DiscoverStrings.installWorld(),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            worlds.forEach { name ->
                                ChoiceRow(
                                    selected = world == name,
                                    label = name,
                                    onClick = { world = name },
                                )
                            }
                        }
                        // Aperçu dry-run
                        plan?.getOrNull()?.let { p ->
                            Text(
                                text = DiscoverStrings.installWillInstall(),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            p.willInstall.forEach { c ->
                                InstallText("• ${c.fileName}")
                            }
                            // The "already installed" note is shown only when no optional choice
                            // was made.
                            if (p.empty && ticked.isEmpty()) {
                                InstallText(DiscoverStrings.alreadyInstalled())
                            }
                        }
                        // Non installables.
                        plan?.getOrNull()?.let { p ->
                            if (p.missing.isNotEmpty()) {
                                Text(
                                    text = DiscoverStrings.installMissing(),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                p.missing.forEach { m ->
                                    val name = m.needed.fileName ?: m.needed.externalProjectId
                                    InstallText("• $name")
                                }
                                ChoiceRow(
                                    selected = allowMissing,
                                    label = DiscoverStrings.installAllowMissing(),
                                    onClick = { allowMissing = !allowMissing },
                                )
                            }
                        }
                        // Dépendances optionnelles, cochées par défaut.
                        plan?.getOrNull()?.let { p ->
                            if (p.optionalChoices.isNotEmpty()) {
                                Text(
                                    text = DiscoverStrings.installOptional(),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                p.optionalChoices.forEach { c ->
                                    val on = ticked.isEmpty() || c.id in ticked
                                    ChoiceRow(
                                        selected = on,
                                        label = c.name,
                                        description = c.reason,
                                        onClick = {
                                            ticked = if (on) ticked - c.id else ticked + c.id
                                        },
                                    )
                                }
                            }
                        }
                        // Forcer la réinstallation.
                        ChoiceRow(
                            selected = again,
                            label = DiscoverStrings.installAgain(),
                            onClick = { again = !again },
                        )
                        // Avertit si l'instance a été modifiée hors du launcher.
                        val selId = selectedId
                        if (type == ProjectType.MOD && selId != null) {
                            val snap = snapshots[selId]
                            if (snap != null) {
                                // The check for outside edits runs again when the snapshot's
                                // modified value changes or the reinstall flag is toggled. It only
                                // applies to mods whose instance already has a snapshot.
                                val edited by
                                    produceState(false, selId, snap.modified, again) {
                                        value = services.content.edited(selId)
                                    }
                                if (edited) {
                                    Text(
                                        text = DiscoverStrings.installEditedExternally(),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
