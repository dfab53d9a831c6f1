package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.features.aiassist.kb.PredictionNotice
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesSnapshot
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.Selector

import kotlinx.coroutines.CoroutineScope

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
    again: MutableState<Int>,
    candidate: Candidate?,
    planInstance: Instance?,
    creating: MutableState<Boolean>,
    createError: MutableState<UiText?>,
    reload: MutableIntState,
    services: AppServices,
    scope: CoroutineScope,
  ) {
    Column(
      modifier = Modifier
        .widthIn(min = 360.dp, max = 520.dp)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Order matters: failure is checked first, so a failed load shows the error with a retry
      // rather than a spinner that never ends. Bumping reload asks for a fresh load.
      when {
        // Loading failed: offer a retry.
        failure != null -> ErrorBanner(failure.toUiText().text(), onRetry = { reload.intValue++ })
        // A null compatible list means the load has not finished yet, while an empty list means it
        // finished and nothing matched.
        compatible == null -> Row(verticalAlignment = Alignment.CenterVertically) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 2.dp,
          )
          Spacer(Modifier.width(12.dp))
          Text(DiscoverStrings.LoadingVersions())
        }

        compatible.isEmpty() -> {
          Text(
            DiscoverStrings.NoCompatibleInstances(project.title),
            style = MaterialTheme.typography.bodyMedium,
          )
          // No compatible instance: offer to create one for mods and resource packs.
          val suggestion = remember(versions) { versions?.let { suggestInstance(it, type) } }
          // The suggestion is null while versions is null. Even when one exists, the create button
          // appears only for mods and resource packs.
          if (suggestion != null &&
            (type == ProjectType.MOD ||
            type == ProjectType.RESOURCE_PACK)
          ) {
            // Disabled while creating.value is true, so repeated taps cannot start a second
            // creation.
            OutlinedButton(
              onClick = { createAndSelect(suggestion, creating, scope, services, project, selectedId, createError) },
              enabled = !creating.value,
            ) {
              if (creating.value) {
                CircularProgressIndicator(
                  modifier = Modifier.size(16.dp),
                  strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
              }
              Text(
                DiscoverStrings.CreateAndInstall(
                  suggestion.first.displayName,
                  suggestion.second,
                ),
              )
            }
          }
          // Shown whether or not a suggestion exists, so a failed creation stays visible.
          createError.value?.let { ErrorBanner(it.text()) }
        }

        else -> {
          Text(
            DiscoverStrings.ChooseInstance(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          // Capped at 300dp, so a long list scrolls inside the outer scrolling dialog instead of
          // stretching it.
          Column(
            modifier = Modifier
              .heightIn(max = 300.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
          ) {
            for ((inst, _) in compatible) {
              // An instance with no snapshot counts as not installed. This only adds the tag and
              // never removes the row.
              val installed = snapshots[inst.id]?.installedProjectIds?.contains(project.id) ?: false
              InstanceChoiceRow(
                instance = inst,
                selected = inst.id == selectedId.value,
                onClick = { selectedId.value = inst.id },
                selectedColor = MaterialTheme.colorScheme.surfaceContainerHigh,
              ) {
                if (installed) Tag(DiscoverStrings.AlreadyInstalled)
              }
            }
          }

          // Note how many instances were left out as incompatible.
          val others = instancesState.instances.size - compatible.size
          // All instances minus the compatible ones; for example, 7 instances with 3 compatible
          // gives 4. The note is skipped at zero or below.
          if (others > 0) {
            IconNote(
              Icons.Outlined.Info,
              DiscoverStrings.IncompatibleCount(others),
            )
          }

          // Empty when no instance is selected or the selected one has no fitting versions, and
          // then the version selector is hidden.
          val fits = selected?.second.orEmpty()
          if (fits.isNotEmpty()) {
            // The channel labels are resolved once here and handed to channelLabel for every
            // option.
            val beta = DiscoverStrings.Beta()
            val alpha = DiscoverStrings.Alpha()
            Selector(
              label = DiscoverStrings.Version(),
              options = fits,
              value = selectedVersion.value,
              onSelection = { v: ProjectVersion -> v.name + channelLabel(v.versionType, beta, alpha) },
              onValueChange = { selectedVersion.value = it },
              modifier = Modifier.fillMaxWidth(),
            )
          }

          // Datapacks need a target world.
          if (type == ProjectType.DATA_PACK && selected != null) {
            // With no worlds, only a note is shown and world stays as it is.
            if (worlds.isEmpty()) {
              IconNote(Icons.Outlined.Public, DiscoverStrings.NoWorlds())
            } else {
              Selector(
                label = DiscoverStrings.World(),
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
              // Null until a world is chosen, which hides the folder note. A world "Survival"
              // gives "saves/Survival/datapacks".
              world.value?.let { "saves/$it/datapacks" }
            } else {
              // ContentKind.of can return null, in which case no folder note is shown.
              ContentKind.of(type)?.folder
            }
          if (folder != null) {
            IconNote(Icons.Outlined.Folder, DiscoverStrings.InstallsInto(folder))
          }

          // Dependency preview for the chosen instance.
          if (planInstance != null && candidate != null && installTarget != null) {
            // Shown only when the instance, candidate and target are all known. Each toggle
            // replaces the ticked set with a new set, adding or removing that key.
            DependencyPreview(
              dependencyPlan = plan,
              candidate = candidate,
              instance = planInstance,
              ticked = ticked.value,
              onTicked = { key, on ->
                ticked.value = if (on) ticked.value + key else ticked.value - key
              },
              allowMissing = allowMissing.value,
              onAllowMissingChanged = { allowMissing.value = it },
              again = again.value,
            )
            // Launch-prediction notice, mods only.
            if (type == ProjectType.MOD) {
              // Only a successful plan reaches the notice. A null or failed plan shows nothing.
              plan?.getOrNull()?.let { approved ->
                val files = snapshots[planInstance.id]?.files ?: emptyList()
                // An instance without a snapshot passes an empty file list.
                PredictionNotice(
                  services = services,
                  instance = planInstance,
                  plan = approved,
                  files = files,
                )
              }
            }
          }
        }
      }
    }
  }
