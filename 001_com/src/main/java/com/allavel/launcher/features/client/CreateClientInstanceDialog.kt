/*
 * Shows a dialog that collects a name, game version, loader, a performance-mods choice and a
 * launch-after choice, then creates a client instance and hands it to NewInstanceBoost. All form
 * values live in remembered state inside CreateClientInstanceDialog. The create button looks up a
 * build in clientCatalog, runs createClient on Dispatchers.Default, stores the new instance id so
 * the boost task's progress can be read through rememberTask, then calls planOne and closes the
 * dialog. A failure clears that id and shows an error banner. While the job runs, the working flag
 * blocks dismissal and disables both buttons and the performance toggle. PerformanceModsOption and
 * LoaderOption are row and card helpers that the body reuses.
 */
package com.allavel.launcher.features.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.modtools.boost.NewInstanceBoost
import com.allavel.launcher.features.modtools.boost.NewInstanceBoostStrings
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioCard
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * version starts at the first supported version, or null when the catalog lists none. A null
 * version keeps the create button disabled and hides the NeoForge and Forge options.
 */
@Composable
fun CreateClientInstanceDialog(context: FeatureContext, onDismiss: () -> Unit) {
    val services = context.services
    // remember has no key here, so supportedVersions is read once per dialog; catalog changes made
    // while the dialog is open are not reflected.
    val versions = remember { services.clientCatalog.supportedVersions }
    var version by remember { mutableStateOf(versions.firstOrNull()) }
    var loader by remember { mutableStateOf(LoaderType.FABRIC) }
    var name by remember { mutableStateOf("") }
    var launchAfter by remember { mutableStateOf(true) }
    // Whether to add the performance mods to this instance.
    var applyPerformanceMods by remember { mutableStateOf(true) }
    // Id of the created instance; keys the boost task shown as progress.
    var createdId by remember { mutableStateOf<String?>(null) }
    // boostTask stays null until an instance has been created; after that it reads the task stored
    // under NewInstanceBoost.taskKey for that id.
    val boostTask = createdId?.let { id -> services.tasks.rememberTask(NewInstanceBoost.taskKey(id)).value }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<UiText?>(null) }
    val scope = rememberCoroutineScope()
    // The default name follows the selected version and is an empty string when no version is
    // selected.
    val defaultName = version?.let { ClientSectionStrings.defaultName(it) }.orEmpty()
    // Outside dismissal is ignored while working, so the dialog stays open until creation succeeds
    // or fails.
    LargeDialog(
        title = ClientSectionStrings.createTitle(),
        onDismiss = { if (!working) onDismiss() },
        actions = {
            TextButton(onClick = onDismiss, enabled = !working) {
                Text(CommonStrings.cancel())
            }
            Spacer(Modifier.width(8.dp))
            AccentButton(
                CommonStrings.create(),
                onClick = {
                    val mc = version ?: return@AccentButton
                    val build = services.clientCatalog.build(mc, loader) ?: return@AccentButton
                    working = true
                    error = null
                    scope.launch {
                        // Earlier in the click handler, a missing version or a missing build for
                        // the version and loader pair returns before working is set, so nothing
                        // happens and no error is shown.
                        try {
                            // A blank or whitespace-only name such as "  " falls back to
                            // defaultName, using its value at the moment of the click.
                            val instance = withContext(Dispatchers.Default) {
                                createClient(
                                    services,
                                    name = name.takeIf { it.isNotBlank() } ?: defaultName,
                                    minecraftVersion = mc,
                                    loader = loader,
                                    build = build,
                                )
                            }
                            // createdId is set before planOne, so the next recomposition starts
                            // reading the boost task for this instance.
                            createdId = instance.id
                            // planOne receives the performance-mods and launch-after choices as
                            // they stand when creation finishes, not when the button was clicked.
                            NewInstanceBoost.planOne(
                                context,
                                instance = instance,
                                loader = loader,
                                applyPerformanceMods = applyPerformanceMods,
                                launchAfter = launchAfter,
                            )
                            // The dialog closes only on success; on failure it stays open with the
                            // error shown.
                            onDismiss()
                        } catch (e: CancellationException) {
                            // Cancellation is not an error - rethrow so the coroutine stops.
                            throw e
                        } catch (e: Throwable) {
                            // Clearing the id removes any boost progress, so only the error banner
                            // remains.
                            createdId = null
                            // When the exception has no message, the text falls back to the
                            // exception's simple class name, then to "unknown".
                            error = UiText.Raw(e.message ?: e::class.simpleName ?: "unknown")
                        } finally {
                            // finally resets working after success, failure and cancellation
                            // alike, which re-enables the buttons.
                            working = false
                        }
                    }
                },
                leadingIcon = Icons.Outlined.Add,
                enabled = version != null && !working,
            )
        },
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // When the field is empty, the placeholder shows the name that will be used
                // instead.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(ClientSectionStrings.nameLabel()) },
                    placeholder = { Text(defaultName) },
                    singleLine = true,
                )
                // labelOf displays each version string unchanged.
                Selector(
                    ClientSectionStrings.version(),
                    items = versions,
                    selected = version,
                    labelOf = { it },
                    onSelect = { version = it },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Icons.Outlined.Tag,
                )
                Text(
                    text = ClientSectionStrings.loaderLabel(),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Fabric and Vanilla are always offered, whatever version is selected.
                LoaderOption(
                    icon = AllavelIcons.fabric,
                    title = ClientSectionStrings.fabricOption(),
                    body = ClientSectionStrings.fabricOptionBody(),
                    selected = loader == LoaderType.FABRIC,
                    onClick = { loader = LoaderType.FABRIC },
                )
                LoaderOption(
                    icon = Icons.Outlined.ViewInAr,
                    title = ClientSectionStrings.vanillaOption(),
                    body = ClientSectionStrings.vanillaOptionBody(),
                    selected = loader == LoaderType.VANILLA,
                    onClick = { loader = LoaderType.VANILLA },
                )
                val mc = version
                // NeoForge is offered only when the catalog has a build for this version; the
                // lookup runs again on every recomposition of the body.
                if (mc != null && services.clientCatalog.build(mc, LoaderType.NEOFORGE) != null) {
                    LoaderOption(
                        icon = AllavelIcons.neoForge,
                        title = ClientSectionStrings.neoForgeOption(),
                        body = ClientSectionStrings.neoForgeOptionBody(),
                        selected = loader == LoaderType.NEOFORGE,
                        onClick = { loader = LoaderType.NEOFORGE },
                    )
                }
                // The same build check gates Forge.
                if (mc != null && services.clientCatalog.build(mc, LoaderType.FORGE) != null) {
                    LoaderOption(
                        icon = AllavelIcons.forge,
                        title = ClientSectionStrings.forgeOption(),
                        body = ClientSectionStrings.forgeOptionBody(),
                        selected = loader == LoaderType.FORGE,
                        onClick = { loader = LoaderType.FORGE },
                    )
                }
                // Fall back to Fabric when the selected version has no build for the chosen loader.
                LaunchedEffect(mc) {
                    // This effect is keyed only on mc, so it runs when the version changes, not
                    // when the loader changes. For example, picking Forge and then switching to a
                    // version with no Forge build resets the loader to Fabric.
                    if (mc != null && services.clientCatalog.build(mc, loader) == null) {
                        loader = LoaderType.FABRIC
                    }
                }
                // applyPerformanceMods keeps its value when the loader cannot use the mods. The
                // row then shows it unchecked, but the stored value is still what planOne
                // receives.
                val performanceModsAvailable = NewInstanceBoost.supports(loader)
                PerformanceModsOption(
                    checked = applyPerformanceMods,
                    available = performanceModsAvailable,
                    enabled = !working,
                    onChange = { applyPerformanceMods = it },
                )
                // toggleable makes the whole row clickable, so tapping the label also flips
                // launchAfter.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = launchAfter,
                            role = Role.Checkbox,
                            onValueChange = { launchAfter = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onCheckedChange makes the checkbox display-only, so the row handles
                    // each tap once.
                    Checkbox(checked = launchAfter, onCheckedChange = null)
                    Spacer(Modifier.width(10.dp))
                    Text(ClientSectionStrings.launchAfter(), style = MaterialTheme.typography.bodyMedium)
                }
                // The task's current stage text is preferred over its title; its fraction is
                // passed through unchanged.
                boostTask?.let { t ->
                    LabeledProgress(t.stage?.text() ?: t.title.text(), t.fraction)
                }
                // Busy on Fabric before any boost task exists: the loader is still being resolved.
                if (working && loader == LoaderType.FABRIC && boostTask == null) {
                    // No fraction is passed, because no task exists yet to report progress.
                    LabeledProgress(ClientSectionStrings.resolvingLoader(), null)
                }
                // The error is cleared at the start of each create attempt, so the banner shows
                // only the latest failure.
                error?.let { ErrorBanner(it.text()) }
            }
        },
    )
}

/** Toggle for adding the performance mods to a new instance; disabled when
 *  the selected loader can't use them. */
@Composable
fun PerformanceModsOption(
    checked: Boolean,
    available: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The toggle works only when the loader supports the mods and the caller has not disabled it.
    val effectiveEnabled = available && enabled
    // Whole row toggles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked && available,
                enabled = effectiveEnabled,
                role = Role.Checkbox,
                onValueChange = onChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // checked && available shows the box unchecked for an unsupported loader even if the
        // caller's value is true. The same expression is passed as the row's toggle value, so it
        // stays consistent with the checkbox.
        Checkbox(checked = checked && available, onCheckedChange = null, enabled = effectiveEnabled)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(NewInstanceBoostStrings.option(), style = MaterialTheme.typography.bodyMedium)
            // When the mods are unavailable, the body explains why instead of describing the
            // option.
            val body = if (available) NewInstanceBoostStrings.optionBody() else NewInstanceBoostStrings.optionNeedsFabric()
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Renders one loader choice as a RadioCard with an icon, a title and a description; the caller
 * owns the selection and changes it in onClick.
 */
@Composable
private fun LoaderOption(
    icon: ImageVector,
    title: String,
    body: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    RadioCard(
        selected = selected,
        onClick = onClick,
    ) {
        // The icon has no content description, so the title text alone names the option.
        Icon(icon, null, Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
