/*
 * Offers an AI modpack builder: an entry card, shown only with its beta on, pushes the builder
 * destination. The screen is a small state machine over Step: Form, then Asking and Resolving
 * while the suggestion runs, then Review; an error, an empty resolution or "start over" goes back
 * to Form. Form fields live at the top of the screen, so they survive every step. On Review,
 * selected project ids decide which resolved mods are installed: creating resolves a loader build,
 * creates the instance, launches a background install task and pops the screen.
 */
package com.allavel.launcher.features.aiassist.pack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiCard
import com.allavel.launcher.features.aiassist.AiPage
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.aiPackBuilder
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.features.servers.join.JoinRules
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CheckboxRow
import com.allavel.launcher.ui.components.EnzicaAvatar
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The card on the Modpacks "Create" tab that opens the AI builder. Shown only while the
 * AI_MODPACK_BUILDER beta is on.
 */
@Composable
fun AiPackBuilderEntry(context: FeatureContext, modifier: Modifier = Modifier) {
    // With the beta off the card is not composed at all.
    if (!rememberBeta(BetaFeature.AI_MODPACK_BUILDER)) return
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            EnzicaAvatar(size = 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(AiAssistStrings.builderTitle(), style = MaterialTheme.typography.titleSmall)
                Text(
                    AiAssistStrings.builderEntryBody(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The button only navigates; nothing is sent or built until the builder screen's own
            // flow runs.
            OutlinedButton(onClick = { context.navigator.push(AiPackBuilderDestination) }) {
                Text(AiAssistStrings.buildWithAi())
            }
        }
    }
}

/**
 * Describe a pack, let Enzica propose mods (after consent), review what Modrinth resolved, then
 * create a new instance with the selected mods. Nothing is installed before the review.
 */
@Composable
fun AiPackBuilderScreen(context: FeatureContext) {
    val services = context.services
    val builder = services.aiPackBuilder
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.MODPACK)

    // Every run starts on the form.
    var step by remember { mutableStateOf<Step>(Step.Form) }
    var description by remember { mutableStateOf("") }
    // Null until the manifest loads or the user picks one; the suggest button stays disabled while
    // it is null.
    var version by remember { mutableStateOf<String?>(null) }
    var loader by remember { mutableStateOf(LoaderType.FABRIC) }
    var error by remember { mutableStateOf<UiText?>(null) }
    var name by remember { mutableStateOf("") }
    // Project ids of the mods to install; a snapshot list, so checking a box recomposes the count
    // and the create button.
    val selected = remember { mutableStateListOf<String>() }

    // Releases only; the latest release is picked when nothing is chosen yet.
    val releases by produceState<List<String>>(emptyList()) {
        value = try {
            val manifest = services.versionManifest.get()
            // Fills the version only while it is still null, so an existing choice is never
            // overwritten.
            if (version == null) version = manifest.latest.release
            // Only release ids are offered. On failure the error banner is set and the list stays
            // empty, leaving the version null and the suggest button disabled.
            manifest.versions.filter { it.isRelease }.map { it.id }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.toUiText()
            emptyList()
        }
    }

    AiPage(context, AiAssistStrings.builderTitle(), AiAssistStrings.builderSubtitle()) {
        // Shown above every step, so a failure reported after returning to the form stays visible
        // there.
        error?.let { ErrorBanner(it.text()) }
        when (val current = step) {
            Step.Form -> AiCard {
                Text(AiAssistStrings.describe(), style = MaterialTheme.typography.titleSmall)
                // Input is cut to MAX_DESCRIPTION characters as it is typed, so the payload never
                // exceeds that length.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it.take(AiPackBuilder.MAX_DESCRIPTION) },
                    placeholder = { Text(AiAssistStrings.describeHint()) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3, maxLines = 8,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Selector(
                        label = AiAssistStrings.minecraftVersion(),
                        options = releases,
                        selected = version,
                        onSelect = { version = it },
                        modifier = Modifier.weight(1f),
                    )
                    // Only loaders with a non-null modrinthId are offered.
                    Selector(
                        label = AiAssistStrings.loader(),
                        options = LoaderType.entries.filter { it.modrinthId != null },
                        selected = loader,
                        labelOf = { it.displayName },
                        onSelect = { loader = it },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Enabled only with a non-blank description and a chosen version; the values are
                // copied before the gate, so edits made during the request do not change it.
                AskEnzicaButton(
                    label = AiAssistStrings.suggest(),
                    enabled = description.isNotBlank() && version != null,
                    onClick = {
                        val mc = version ?: return@AskEnzicaButton
                        val chosenLoader = loader
                        val text = description
                        // Only the redacted payload is shown and sent; nothing leaves before consent.
                        gate.request({ AiPackBuilder.payload(text, mc, chosenLoader) }) {
                            // Cleared and switched to Asking only inside the consent callback;
                            // refusing consent leaves the form as it was.
                            error = null
                            step = Step.Asking
                            scope.launch {
                                try {
                                    val draft = builder.suggest(text, mc, chosenLoader, language)
                                    // Shows how many suggestions are being resolved, e.g. "12"
                                    // when the draft held 12.
                                    step = Step.Resolving(draft.suggestions.size)
                                    val resolution = builder.resolve(draft, mc, chosenLoader)
                                    // A draft whose suggestions all fail to resolve returns to the
                                    // form with a message; the description, version and loader are
                                    // kept.
                                    if (resolution.mods.isEmpty()) {
                                        error = UiText.of(AiAssistStrings.nothingResolved)
                                        step = Step.Form
                                    } else {
                                        // The draft's name pre-fills the pack name, and every
                                        // resolved root project id is selected, so all mods start
                                        // checked.
                                        name = draft.name
                                        selected.clear()
                                        selected.addAll(resolution.mods.map { it.root.projectId })
                                        step = Step.Review(draft, resolution)
                                    }
                                } catch (e: CancellationException) {
                                    // Rethrown so cancellation is not stored as an error.
                                    throw e
                                } catch (e: Exception) {
                                    error = e.toUiText()
                                    // Any other failure returns to the form with its message.
                                    step = Step.Form
                                }
                            }
                        }
                    },
                )
            }

            Step.Asking -> AiProgress(AiAssistStrings.asking())

            is Step.Resolving -> AiProgress(AiAssistStrings.resolving(current.count))

            is Step.Review -> {
                val mods = current.resolution.mods
                AiCard {
                    // The name is cut to 60 characters as it is typed.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(60) },
                        label = { Text(AiAssistStrings.packName()) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Counts selected ids against all resolved mods, e.g. "7 of 9".
                    Text(
                        AiAssistStrings.selectedMods(selected.size, mods.size),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Toggling adds or removes the mod's root project id; the checkbox reads
                    // membership in the same list.
                    mods.forEach { mod ->
                        CheckboxRow(
                            checked = mod.root.projectId in selected,
                            onCheckedChange = { on ->
                                if (on) selected.add(mod.root.projectId) else selected.remove(mod.root.projectId)
                            },
                        ) {
                            Spacer(Modifier.width(8.dp))
                            ProjectIcon(mod.iconUrl, 36.dp, ProjectType.MOD)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(mod.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Uses the reason, else the description unless blank, plus the
                                // added dependencies' titles. With no reason, a blank description
                                // and no dependencies the text is empty and the line is skipped.
                                val details = listOfNotNull(
                                    mod.reason ?: mod.description.ifBlank { null },
                                    mod.dependencies.takeIf { it.isNotEmpty() }
                                        ?.let { deps -> AiAssistStrings.addsDependencies(deps.joinToString(", ") { it.projectTitle }) },
                                ).joinToString("  ·  ")
                                if (details.isNotEmpty()) Text(
                                    details,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    AiOutputNotes()
                }
                // Suggestions that did not resolve are listed with their label and the reason they
                // were dropped.
                val dropped = current.resolution.dropped
                if (dropped.isNotEmpty()) AiCard {
                    Text(AiAssistStrings.dropped(dropped.size), style = MaterialTheme.typography.titleSmall)
                    dropped.forEach { d ->
                        Text("• ${d.label}: ${d.why.text()}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Enabled only with at least one mod selected and a non-blank name; the loader
                    // is read at click time, not copied from the request.
                    AccentButton(
                        AiAssistStrings.createInstance(),
                        onClick = {
                            val mc = version ?: return@AccentButton
                            val picked = mods.filter { it.root.projectId in selected }
                            val title = name.ifBlank { current.draft.name }
                            error = null
                            scope.launch {
                                // Any failure in loader lookup, instance creation or task launch
                                // sets the error and leaves the review in place.
                                runCatching {
                                    // The loader build is picked as New instance picks it.
                                    val builds = services.loaderMeta.versions(loader, mc)
                                    // No build is required here, so JoinRules chooses from the
                                    // loader's available builds for this game version.
                                    val loaderVersion = JoinRules.loaderBuild(loader, builds, required = null)
                                    // The instance is created before the install task starts, so
                                    // the task key and the final message can use its id and name.
                                    val instance = services.instances.create(NewInstance(title, mc, loader, loaderVersion))
                                    services.tasks.launch(
                                        key = "ai-pack:${instance.id}",
                                        group = "content",
                                        title = UiText.of(AiAssistStrings.installingPack, picked.size, instance.name),
                                    ) { progress ->
                                        val written = builder.installInto(instance, picked) { p ->
                                            progress.report(p.fraction, null)
                                        }
                                        // The finished task reports how many files were written
                                        // and offers to open the new instance.
                                        TaskDone(
                                            message = UiText.of(AiAssistStrings.packInstalled, instance.name, written),
                                            action = TaskAction.OpenInstance(instance.id, UiText.of(AiAssistStrings.openInstance)),
                                        )
                                    }
                                    // Popped once tasks.launch returns; progress and the result
                                    // come through the task system.
                                    context.navigator.pop()
                                }.onFailure { error = it.toUiText() }
                            }
                        },
                        enabled = selected.isNotEmpty() && name.isNotBlank(),
                    )
                    // Back to the form with the error cleared; description, version, loader and
                    // name are kept.
                    OutlinedButton(onClick = { step = Step.Form; error = null }) {
                        Text(AiAssistStrings.startOver())
                    }
                }
            }
        }
    }
    // Composed after the page, so the consent dialog appears over whichever step is showing.
    gate.Dialog()
}
