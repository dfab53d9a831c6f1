/*
 * Renders the install dialog for a Modrinth project: it fetches the project's versions, keeps the
 * instances where at least one version fits, and lets the user pick an instance, version, world
 * and optional dependencies before installing. State lives in MutableState holders created in
 * InstallDialog and passed down, so the body and the buttons write back into the same values that
 * key the dry-run plan. Selection flows in order: the compatible list sets the instance, the
 * instance sets the version and clears the world, the worlds list then fills the world, and
 * version, target, ticked optionals and reinstall flag form the plan key. Modpacks leave this path
 * early for a simpler dialog that installs through the modpacks service. When no instance fits a
 * mod or resource pack, a release and loader are derived from the versions to offer creating one.
 */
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
import androidx.compose.material3.Button
import androidx.compose.ui.unit.dp
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.model.ManifestVersion
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.launch
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.content.Candidate
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import com.allavel.launcher.ui.components.CircularProgressIndicator
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.features.aiassist.kb.PredictionNotice
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.InstancesSnapshot
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.game.Rules
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.ui.components.AllavelDialog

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
    // Counter bumped by every retry; it is a key of the versions producer, so each increment
    // restarts it.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Starts from knownVersions wrapped as a success, so when the caller already has versions and
    // reload is still 0 no request is made; with knownVersions null the value starts null and is
    // fetched once.
    val versionsState by
        produceState<Result<List<ProjectVersion>>?>(knownVersions?.let { Result.success(it) }, project.id, reload) {
            // A retry starts the producer with the old (possibly failed) result still in value, so
            // it must be cleared or the null check below would skip the fetch.
            if (reload > 0) {
                value = null // re-fetch explicite demandé par l'utilisateur
            }
            if (value == null) {
                // runCatching turns a network or parse failure into a failed Result, which the
                // body shows as an error banner with a retry.
                value =
                    runCatching {
                        // Data packs ask only for the "datapack" loader; every other type passes
                        // an empty loader list.
                        services.modrinth.versions(
                            project.id,
                            loaders = if (type == ProjectType.DATA_PACK) listOf("datapack") else emptyList(),
                        )
                    }
            }
        }
    val title = DiscoverStrings.installTitle(project.title)
    // Both stay null while loading; after a failure versions is null and failure is set, after
    // success the reverse.
    val versions = versionsState?.getOrNull()
    val failure = versionsState?.exceptionOrNull()
    // Modpacks return here, before any instance or plan state is created, so none of the code
    // below runs for them; the retry lambda bumps the same reload counter.
    if (type == ProjectType.MODPACK) {
        ModpackInstallDialog(context, project, versions, failure, fixedVersion, onDismiss) { reload++ }
        return
    }
    // Both flows are collected so that adding an instance or finishing an index refreshes the
    // compatible list and the installed markers.
    val instancesState by services.instances.state.collectAsState()
    val snapshots by services.content.snapshots.collectAsState()
    // Instances sur lesquelles au moins une version rentre, plus récemment jouées d'abord.
    val compatible =
        remember(versions, instancesState) {
            // Stays null until versions load, which the body reads as the loading state; an empty
            // list means versions loaded but no instance fits.
            versions?.let { all ->
                instancesState.instances
                    .mapNotNull { instance ->
                        val fits =
                            all
                                .filter { Compatibility.isCompatible(it, instance, type) && it.primaryFile != null }
                                .sortedByDescending { it.datePublished }
                        // Each kept instance carries only the versions that fit it and have a
                        // primary file, newest first, so the version selector lists them in that
                        // order.
                        if (fits.isEmpty()) null else instance to fits
                    }.sortedByDescending { it.first.lastPlayedAt ?: it.first.createdAt }
            }
        }
    // Each holder is created once and handed to the child composables, which write through .value;
    // the delegated vars here read the same holders.
    val selectedIdState = remember { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    val selectedVersionState = remember { mutableStateOf<ProjectVersion?>(null) }
    var selectedVersion by selectedVersionState
    val worldState = remember { mutableStateOf<String?>(null) }
    var world by worldState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val createErrorState = remember { mutableStateOf<UiText?>(null) }
    val tickedState = remember { mutableStateOf(setOf<String>()) }
    var ticked by tickedState
    val allowMissingState = remember { mutableStateOf(false) }
    var allowMissing by allowMissingState
    // Starts from the reinstall argument, so a dialog opened for reinstalling plans with
    // reinstallExisting set from the first preview.
    val againState = remember { mutableStateOf(reinstall) }
    var again by againState
    val scope = rememberCoroutineScope()

    // L'instance choisie pilote les versions proposées et les mondes.
    val selected = compatible?.firstOrNull { it.first.id == selectedId }
    // Présélection : l'instance d'entrée si compatible, sinon la plus récente.
    LaunchedEffect(compatible) {
        // Keeps the current choice while it is still in the list and only re-picks when nothing is
        // selected or that instance stopped being compatible; without the preferred id, the first
        // entry is the most recently played one.
        val list = compatible ?: return@LaunchedEffect
        if (selectedId == null || list.none { it.first.id == selectedId }) {
            selectedId = list.firstOrNull { it.first.id == preferredInstanceId }?.first?.id
                ?: list.firstOrNull()?.first?.id
        }
    }
    // On amorce l'index local de l'instance au besoin.
    LaunchedEffect(selectedId) {
        // Builds the local content index only when no snapshot exists for the instance, so
        // reselecting an indexed instance starts no extra work.
        val id = selectedId ?: return@LaunchedEffect
        if (services.content.snapshots.value[id] == null) {
            services.content.identifyInBackground(id)
        }
    }
    // La version suit l'instance : épinglée si elle rentre, sinon auto-résolue.
    LaunchedEffect(selectedId, compatible) {
        // Reruns on every instance change; a fixedVersion whose id is not among that instance's
        // fitting versions falls back to the preferred pick, and the world is cleared because
        // worlds belong to the previous instance.
        val fits = selected?.second ?: return@LaunchedEffect
        selectedVersion = fixedVersion?.takeIf { v -> fits.any { it.id == v.id } }
            ?: ModrinthSource.pickPreferred(fits)
        world = null
    }
    // Non-datapack types and a missing selection both yield an empty list, so the world selector
    // never shows for them.
    val worlds by produceState(emptyList<String>(), selectedId, type) {
        value =
            selected?.first
                ?.takeIf { type == ProjectType.DATA_PACK }
                ?.let { services.content.worlds(it) }
                .orEmpty()
    }
    // Fills the world only when none is chosen, so a world the user picked is not overwritten when
    // the list reloads.
    LaunchedEffect(worlds) {
        if (world == null) world = worlds.firstOrNull()
    }
    // Le Candidate ne dépend que de la version choisie.
    val candidate = remember(selectedVersion) { selectedVersion?.let { ModrinthSource.candidateOf(it, project) } }
    // Une cible par type : un monde pour les datapacks, sinon le dossier donné par ContentKind.
    val installTarget =
        if (type == ProjectType.DATA_PACK) {
            // A data pack has no target until a world is chosen, which keeps the plan and the
            // install button off.
            world?.let { InstallTarget.World(it) }
        } else {
            // When ContentKind has no folder for the type, the target stays null and no plan is
            // built.
            ContentKind.of(type)?.let { InstallTarget.Folder(it) }
        }
    // Aperçu dry-run, recalculé quand la clé change.
    val planInstance = selected?.first
    // Holds every input of the dry run; ticking an optional, toggling reinstall or changing world
    // gives a different key.
    val planKey = listOf(planInstance?.id, candidate?.versionId, installTarget, ticked, again)
    // Null until instance, candidate and target all exist, so no plan is requested from partial
    // input.
    val planFlow: (suspend () -> InstallPlan)? =
        if (planInstance == null || candidate == null || installTarget == null) {
            null
        } else {
            { services.content.plan(planInstance, type, candidate, installTarget, optionalProjectIds = ticked, reinstallExisting = again) }
        }
    val plan = rememberInstallPlan(planKey, planFlow)
    // The state holders themselves are passed, not their values, so the buttons and the body can
    // change selection, world, ticks and flags directly.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            InstallActionButton(
                selected, type, plan, candidate, services, onDismiss,
                selectedVersionState, worldState, againState, allowMissingState,
            )
        },
        dismissButton = { InstallButtonRow(plan, candidate, onDismiss, againState) },
        icon = { InstallDialogIcon(project, type) },
        title = { InstallDialogTitle(title) },
        text = {
            InstallDialogContent(
                project, type, versions, failure, compatible, selected, snapshots, instancesState,
                selectedIdState, selectedVersionState, worlds, worldState, plan, installTarget,
                tickedState, allowMissingState, againState, candidate, planInstance,
                creatingState, createErrorState, reloadState, services, scope,
            )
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
    // Only versions with a downloadable file and at least one release game version are candidates
    // for the suggestion.
    val newest = ModrinthSource.pickPreferred(versions.filter { it.primaryFile != null && it.gameVersions.any(ManifestVersion::isReleaseId) })
        ?: return null
    // Takes the highest release id by numeric comparison, so from ["1.19.4", "1.20.1"] the result
    // is "1.20.1".
    val mc = newest.gameVersions.filter(ManifestVersion::isReleaseId)
        .maxWithOrNull { a, b -> compareGameVersions(a, b) } ?: return null
    val loader = when (type) {
        // The list order sets the priority: a version declaring ["forge", "fabric"] yields FABRIC
        // because fabric is checked first.
        ProjectType.MOD -> listOf(
            "fabric" to LoaderType.FABRIC,
            "neoforge" to LoaderType.NEOFORGE,
            "quilt" to LoaderType.QUILT,
            "forge" to LoaderType.FORGE,
        ).firstOrNull { it.first in newest.loaders }?.second ?: return null
        else -> LoaderType.VANILLA
    }
    // First is the release id, second the loader, as read by the suggestion label and creation.
    return mc to loader
}

/**
 * The Minecraft versions listed in a Modrinth [ProjectVersion] that the given [loader]
 * supports, sorted oldest to newest.
 */
internal fun ProjectVersion.versionsForLoader(loader: LoaderType): List<String> =
    gameVersions.filter { ManifestVersion.isReleaseId(it) && loaders.any { l -> l.equals(loader.id, ignoreCase = true) } }
        .sortedWith { a, b -> compareGameVersions(a, b) }

/**
 * Compares two Minecraft version ids dot-segment by dot-segment — 1.10 sorts after
 * 1.9, never after 1.2 the way a plain string sort would read. Only called on ids
 * already known to be [ManifestVersion.isReleaseId].
 */
private fun compareGameVersions(a: String, b: String): Int {
    // Splits on dots and parses each segment; a non-numeric segment would throw, which is why
    // callers filter with isReleaseId first.
    val aParts = a.split('.').map(String::toInt)
    val bParts = b.split('.').map(String::toInt)
    // The shorter id is padded with zeros, so "1.20" vs "1.20.1" compares [1, 20, 0] with [1, 20,
    // 1] and returns -1.
    val length = maxOf(aParts.size, bParts.size)
    for (i in 0 until length) {
        val delta = aParts.getOrElse(i) { 0 } - bParts.getOrElse(i) { 0 }
        // The first differing segment decides; its difference is returned as is, so only the sign
        // carries meaning.
        if (delta != 0) return delta
    }
    return 0
}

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
    // Data packs additionally need a chosen world before the button can be ready.
    val ready = instance != null && version != null &&
        (type != ProjectType.DATA_PACK || world.value != null)
    val resolvedPlan = plan?.getOrNull()
    // Needs a successful plan; while loading or after a failure the root is treated as not
    // installed.
    val alreadyInstalled = resolvedPlan != null && candidate != null && rootAlreadyInstalled(resolvedPlan, candidate)

    // Order matters: an already-installed root shows the installed badge even when reinstall is
    // set.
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
                // Repeats the null checks inside the click so it acts only on a resolved plan;
                // allowMissing is read at click time, so its latest value is used.
                if (instance != null && version != null && candidate != null && resolvedPlan != null) {
                    services.content.install(instance, candidate, resolvedPlan, allowMissing.value)
                    // The dialog closes right after the install call, without waiting on its
                    // result.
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
        // Reads the plan twice; the second read is non-null because the first check already
        // passed.
        val alreadyInstalled = plan?.getOrNull() != null &&
            candidate != null && rootAlreadyInstalled(plan.getOrNull()!!, candidate)
        // Once reinstall is set the button disappears, and the flag enters the plan key so the
        // preview is recomputed with reinstallExisting.
        if (alreadyInstalled && !again.value) {
            TextButton(onClick = { again.value = true }) { Text(DiscoverStrings.reinstall()) }
        }
        TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
    }
}

/**
 * Shows the project icon at 48 dp, with the type passed along for its fallback.
 */
@Composable
private fun InstallDialogIcon(project: Project, type: ProjectType) {
    ProjectIcon(project.iconUrl, 48.dp, type)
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
    suggestion: Pair<String, LoaderType>,
    services: AppServices,
    project: Project,
    selectedId: MutableState<String?>,
    createError: MutableState<UiText?>,
): Unit {
    // Set before the coroutine starts so the suggestion button is disabled at once and a second
    // click cannot launch a second creation.
    creating.value = true
    scope.launch { installSuggestedInstance(suggestion, services, project, selectedId, createError, creating) }
}

// Button content offering to create an instance for the suggested loader and game version;
// shows a spinner while the instance is being created.
@Composable
private fun RowScope.SuggestionLabel(
    suggestion: Pair<String, LoaderType>,
    creating: MutableState<Boolean>,
) {
    // Spinner and icon share the same 18 dp size so the label does not shift when creation starts.
    if (creating.value) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(8.dp))
    // The text joins the loader's display name and the release id, such as the loader name
    // followed by "1.20.1".
    Text(DiscoverStrings.createCompatible(suggestion.second.displayName + " " + suggestion.first))
}

private fun selectInstance(instance: Instance, selectedId: MutableState<String>) {
    selectedId.value = instance.id
}

/**
 * Marks an instance row when its snapshot already lists the project.
 */
@Composable private fun InstalledSlot(installed: Boolean) {
    if (installed) Pill(DiscoverStrings.alreadyInstalled())
}

/**
 * Beta and alpha versions get the localized tag after the number, e.g. "2.1.0 · " plus the beta
 * label; releases and any other type show the number alone.
 */
private fun versionLabel(beta: String, alpha: String, v: ProjectVersion) =
    when (v.versionType) {
        "beta" -> "${v.versionNumber} · $beta"
        "alpha" -> "${v.versionNumber} · $alpha"
        else -> v.versionNumber
    }

private fun selectVersion(
    selectedVersion: MutableState<ProjectVersion?>,
    it: ProjectVersion,
) {
    selectedVersion.value = it
}

private fun keepString(it: String) = it

private fun selectWorld(world: MutableState<String?>, it: String) {
    world.value = it
}

private fun toggleTicked(ticked: MutableState<Set<String>>, id: String, on: Boolean) {
    ticked.value = if (on) ticked.value + id else ticked.value - id
}

private fun updateAllowMissing(allowMissing: MutableState<Boolean>, it: Boolean) {
    allowMissing.value = it
}

// The dialog body: the error, loading, empty and instance-choice states.
@Composable
private fun InstallDialogContent(
    project: Project,
    type: ProjectType,
    versions: List<ProjectVersion>?,
    failure: Throwable?,
    compatible: List<Pair<Instance, List<ProjectVersion>>>?,
    selected: Pair<Instance, List<ProjectVersion>>?,
    snapshots: Map<String, ContentSnapshot>,
    instancesState: InstancesSnapshot,
    selectedId: MutableState<String?>,
    selectedVersion: MutableState<ProjectVersion?>,
    worlds: List<String>,
    world: MutableState<String?>,
    plan: Result<InstallPlan>?,
    installTarget: InstallTarget?,
    ticked: MutableState<Set<String>>,
    allowMissing: MutableState<Boolean>,
    again: MutableState<Boolean>,
    candidate: Candidate?,
    planInstance: Instance?,
    creating: MutableState<Boolean>,
    createError: MutableState<UiText?>,
    reload: MutableIntState,
    services: AppServices,
    scope: CoroutineScope,
  ) {
    // The width is bounded between 360 and 520 dp and the whole body scrolls, so long previews
    // stay inside the dialog.
    Column(
      modifier = Modifier
        .widthIn(min = 360.dp, max = 520.dp)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Branch order sets priority: a failure wins over loading, and loading (compatible null) is
      // checked before emptiness.
      when {
        // Loading failed: offer a retry.
        failure != null -> ErrorBanner(failure.toUiText().text(), onRetry = { reload.intValue++ })
        compatible == null -> Row(verticalAlignment = Alignment.CenterVertically) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 2.dp,
          )
          Spacer(Modifier.width(12.dp))
          Text(DiscoverStrings.loadingVersions())
        }

        compatible.isEmpty() -> {
          Text(
            DiscoverStrings.noCompatibleInstances(project.title),
            style = MaterialTheme.typography.bodyMedium,
          )
          // No compatible instance: offer to create one for mods and resource packs.
          val suggestion = remember(versions) { versions?.let { suggestInstance(it, type) } }
          // Creation is offered only for mods and resource packs, and only when a suggestion
          // exists.
          if (suggestion != null &&
            (type == ProjectType.MOD ||
            type == ProjectType.RESOURCE_PACK)
          ) {
            OutlinedButton(
              onClick = { startCreate(scope, creating, suggestion, services, project, selectedId, createError) },
              enabled = !creating.value,
            ) {
              SuggestionLabel(suggestion, creating)
            }
          }
          // Shows an error from a creation attempt, once that error holder has been set.
          createError.value?.let { ErrorBanner(it.text()) }
        }

        else -> {
          Text(
            DiscoverStrings.chooseInstance(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          // The instance list is capped at 300 dp and scrolls on its own inside the scrolling
          // body.
          Column(
            modifier = Modifier
              .heightIn(max = 300.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
          ) {
            for ((inst, _) in compatible) {
              // False when the instance has no snapshot yet, so the marker appears once indexing
              // finishes.
              val installed = snapshots[inst.id]?.installedProjectIds?.contains(project.id) ?: false
              InstanceChoiceRow(
                instance = inst,
                selected = inst.id == selectedId.value,
                onClick = { selectedId.value = inst.id },
                selectedColor = MaterialTheme.colorScheme.surfaceContainerHigh,
              ) {
                InstalledSlot(installed)
              }
            }
          }

          // Note how many instances were left out as incompatible.
          val others = instancesState.instances.size - compatible.size
          if (others > 0) {
            IconNote(
              Icons.Outlined.Info,
              DiscoverStrings.incompatibleCount(others),
            )
          }

          // Empty when no instance is selected, which hides the version selector.
          val fits = selected?.second.orEmpty()
          if (fits.isNotEmpty()) {
            val beta = DiscoverStrings.beta()
            val alpha = DiscoverStrings.alpha()
            // The chosen entry is written to the shared holder, and through the candidate and plan
            // key it triggers a new dry run.
            Selector(
              label = DiscoverStrings.version(),
              options = fits,
              value = selectedVersion.value,
              onSelection = { v: ProjectVersion -> versionLabel(beta, alpha, v) },
              onValueChange = { selectedVersion.value = it },
              modifier = Modifier.fillMaxWidth(),
            )
          }

          // Datapacks need a target world.
          if (type == ProjectType.DATA_PACK && selected != null) {
            // A data pack with no worlds gets only a note; with no world chosen the target stays
            // null and the install button off.
            if (worlds.isEmpty()) {
              IconNote(Icons.Outlined.Public, DiscoverStrings.noWorlds())
            } else {
              Selector(
                label = DiscoverStrings.world(),
                options = worlds,
                value = world.value,
                onSelection = { it },
                onValueChange = { world.value = it },
                leadingIcon = Icons.Outlined.Public,
                modifier = Modifier.fillMaxWidth(),
              )
            }
          }

          // Where the files land; for datapacks, inside the chosen world.
          val folder =
            if (type == ProjectType.DATA_PACK) {
              // The world name is put into the path as is, e.g. world "Survival" gives
              // "saves/Survival/datapacks".
              world.value?.let { "saves/$it/datapacks" }
            } else {
              ContentKind.of(type)?.folder
            }
          // No note is shown when the data pack has no world yet or the type has no folder.
          if (folder != null) {
            IconNote(Icons.Outlined.Folder, DiscoverStrings.installsInto(folder))
          }

          // Dependency preview for the chosen instance.
          if (planInstance != null && candidate != null && installTarget != null) {
            // Shown only when the same three inputs as the plan exist; each tick toggle adds or
            // removes the key from the ticked set, which changes the plan key.
            DependencyPreview(
              state = plan,
              root = candidate,
              target = planInstance,
              ticked = ticked.value,
              onToggleTick = { key, on ->
                ticked.value = if (on) ticked.value + key else ticked.value - key
              },
              allowMissing = allowMissing.value,
              onToggleMissing = { allowMissing.value = it },
              replacing = again.value,
            )
            // Launch-prediction notice, mods only.
            if (type == ProjectType.MOD) {
              // The notice needs a successful plan; the installed files default to empty when the
              // instance has no snapshot.
              plan?.getOrNull()?.let { approved ->
                val files = snapshots[planInstance.id]?.files ?: emptyList()
                PredictionNotice(
                  services = services,
                  instance = planInstance,
                  plan = approved,
                  installed = files,
                )
              }
            }
          }
        }
      }
    }
  }

// Installs the selected modpack version, if any, and always closes the dialog.
@Composable
private fun modpackInstallButton(
    project: Project,
    selectedVersion: MutableState<ProjectVersion?>,
    context: FeatureContext,
    onDismiss: () -> Unit,
) {
    AccentButton(
        label = DiscoverStrings.install(),
        onClick = {
            selectedVersion.value?.let { version ->
                context.services.modpacks.installFromModrinth(project, version)
            }
            onDismiss()
        },
        icon = Icons.Outlined.Download,
        enabled = selectedVersion.value != null,
    )
}

@Composable
private fun modpackDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
}

@Composable
private fun modpackIcon(project: Project) {
    ProjectIcon(project.iconUrl, 48.dp, ProjectType.MODPACK)
}

@Composable
private fun modpackTitle(project: Project) {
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

/**
 * Modpack variant: picks a version and installs it through the modpacks service, with a note that
 * this creates an instance instead of choosing one.
 */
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
    // Reset whenever the versions list changes; fixedVersion wins, otherwise the first version in
    // the order received, even though the selector lists them newest first.
    var version by remember(versions) { mutableStateOf(fixedVersion ?: versions?.firstOrNull()) }

    AllavelDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                enabled = version != null,
                onClick = {
                    version?.let { context.services.modpacks.installFromModrinth(project, it) }
                    onDismiss()
                },
            ) {
                Text(DiscoverStrings.install())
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
            when {
                // Retry goes to the caller, which bumps the reload counter that restarts the
                // version fetch.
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
                    Selector(
                        label = DiscoverStrings.version(),
                        options = versions.sortedByDescending { it.datePublished },
                        selected = version,
                        labelOf = { v -> v.name + if (v.versionNumber.isNotEmpty()) " (${v.versionNumber})" else "" },
                        onSelect = { version = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    IconNote(Icons.Outlined.Add, ModpacksStrings.createsInstance())
                }
            }
        }
    }
}
