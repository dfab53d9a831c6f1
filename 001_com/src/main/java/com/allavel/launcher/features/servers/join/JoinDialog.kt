/*
 * Shows a dialog for joining a game target, where the user picks a compatible existing instance or
 * creates a new one. The version manifest loads in the background. The target's requirement, which
 * a known live version may tighten, goes to the join service. That service returns a plan holding
 * the compatible instances and the versions it could create. Defaults for the selection and the
 * new version are worked out again on each recomposition from remembered state. The join action
 * closes the dialog first and then runs the join on the services scope, sending failures to the
 * notifier.
 */
package com.allavel.launcher.features.servers.join

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.RadioCard
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * "Join a game" — pick a compatible instance (or a new one), then join.
 * Compatibility comes from the join plan ([JoinRules]).
 */
@Composable
fun GameJoinDialog(context: FeatureContext, target: JoinTarget, onDismiss: () -> Unit, liveVersionName: String? = null) {
    val services = context.services
    val join = remember(services) { ServersModule.of(services).join }
    // Starts as null and stays null if fetching the manifest throws, because runCatching swallows
    // the error. The join button stays disabled while it is null.
    val manifest by produceState<ManifestVersions?>(null) {
        value = runCatching { join.manifestVersions() }.getOrNull()
    }
    val instances by services.instances.state.collectAsState()

    // A known live game version replaces an unrestricted ("any version") requirement.
    val releases = manifest?.releases ?: emptyList()
    val baseReq = target.requirement
    // The requirement is swapped only when the base lists no versions, a live version name is
    // known and the releases have loaded. The loader and modded flags are kept from the base
    // requirement.
    val req = if (baseReq.versions.isEmpty() && liveVersionName != null && releases.isNotEmpty()) {
        JoinRules.requirementFromVersionName(liveVersionName, releases)
            .copy(loader = baseReq.loader, modded = baseReq.modded)
    } else baseReq

    // The plan is rebuilt whenever the requirement, the manifest or the instance list changes.
    // When the manifest arrives, the live-version requirement and the plan can both change.
    val plan = remember(req, manifest, instances) { join.plan(req, manifest) }
    val ordered = plan.ordered
    val compatible = plan.compatible
    val creatable = plan.creatable
    val loader = JoinRules.newInstanceLoader(req)

    var choice by remember { mutableStateOf<Choice?>(null) }
    var newVersion by remember { mutableStateOf<String?>(null) }
    // An explicit choice wins; otherwise the first compatible instance is used, and otherwise New.
    // With no compatible instances, New is therefore preselected.
    val selected = choice ?: compatible.firstOrNull()?.let { Choice.Existing(it.id) } ?: Choice.New
    // A stored version is used only while it is still creatable. For example, a stored "1.20" with
    // creatable ["1.21", "1.19"] gives "1.21". The result is null when nothing is creatable.
    val effectiveNew = newVersion?.takeIf { it in creatable } ?: creatable.firstOrNull()
    // An existing choice is checked against the current compatible list, so a chosen instance that
    // drops out of the plan disables the join.
    val canLaunch = when (selected) {
        is Choice.Existing -> compatible.any { it.id == selected.instanceId }
        Choice.New -> effectiveNew != null
    }

    fun launch() {
        // The dialog closes before any work starts. The work runs on services.scope rather than
        // the composition, so it continues after the dialog leaves.
        onDismiss()
        services.scope.launch {
            try {
                // The selection as it stood at click time is captured for the coroutine.
                when (val sel = selected) {
                    is Choice.Existing -> {
                        join.join(context.shell, services.instances.require(sel.instanceId), target.name, target.address)
                    }
                    Choice.New -> {
                        // The new target carries the effective requirement, which may come from
                        // the live version, rather than the target's original one.
                        val fresh = target.copy(requirement = req)
                        // This relies on the button being enabled only when canLaunch holds, which
                        // for New requires effectiveNew to be non-null.
                        join.createAndJoin(context.shell, fresh, effectiveNew!!)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Any other failure from joining or creating an instance is shown as a
                // notification, not thrown.
                services.notifier.error(e.toUiText())
            }
        }
    }

    LargeDialog(
        title = ServersStrings.joinTitle(target.name),
        onDismiss = onDismiss,
        footer = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
            Spacer(Modifier.width(8.dp))
            AccentButton(
                ServersStrings.joinAction(),
                onClick = ::launch,
                icon = Icons.AutoMirrored.Outlined.Login,
                enabled = canLaunch && manifest != null,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AdvertisedPackCard(context, target, onDismiss)

            // When the requirement lists versions, the ordered plan versions are summarised: at
            // most four are named, then a count. For example, six versions show the first four
            // followed by " +2".
            IconNote(
                icon = Icons.Outlined.Tag,
                text = if (req.versions.isEmpty()) ServersStrings.serverAnyVersion()
                else ServersStrings.serverSupports(summarizeVersions(ordered)),
                compact = true,
            )
            if (req.modded) {
                // The loader named here comes from newInstanceLoader, the same value used in the
                // create-new detail text.
                IconNote(Icons.Outlined.Extension, ServersStrings.moddedNote(loader.displayName), compact = true)
            }

            Text(
                ServersStrings.chooseInstance(),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The "no compatible" message appears above the create-new card, which stays
            // available.
            if (compatible.isEmpty()) {
                Text(
                    ServersStrings.noCompatible(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            for (instance in compatible) {
                InstanceChoiceRow(
                    instance = instance,
                    selected = selected == Choice.Existing(instance.id),
                    onClick = { choice = Choice.Existing(instance.id) },
                )
            }

            // "Create new" option and version selector.
            RadioCard(selected = selected == Choice.New, onClick = { choice = Choice.New }) {
                Icon(Icons.Outlined.AddCircleOutline, contentDescription = null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(ServersStrings.createNew(), style = MaterialTheme.typography.titleSmall)
                    Text(
                        effectiveNew?.let { ServersStrings.createNewDetail(it, loader.displayName) }
                            ?: ServersStrings.noCreatableVersion(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The picker appears only with more than one creatable version. With exactly one, the
            // card's detail text already names it.
            if (selected == Choice.New && creatable.size > 1) {
                Selector(
                    label = ServersStrings.version(),
                    options = creatable,
                    selected = effectiveNew,
                    optionLabel = { it },
                    onSelected = { newVersion = it },
                    leadingIcon = Icons.Outlined.Tag,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // This note is shown in every case, whatever the selection.
            IconNote(
                icon = Icons.Outlined.Info,
                text = ServersStrings.joinQuickPlayNote(),
                compact = true,
            )
        }
    }
}

/**
 * Lists up to four versions; longer lists show the first four and a "+N" count.
 */
private fun summarizeVersions(versions: List<String>): String =
    if (versions.size <= 4) versions.joinToString(", ")
    else versions.take(4).joinToString(", ") + " +" + (versions.size - 4)
