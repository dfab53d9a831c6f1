/*
 * Lets the user describe a change to one instance, sends it for planning only through the AI
 * consent gate, and then shows the returned plan as steps the user applies one at a time or all
 * together. The typed text, the in-flight flag, the error and the plan are held in remembered
 * MutableState objects so that askForChangePlan can write them from a coroutine. Step outcomes go
 * into a snapshot map keyed by step, which the buttons and result texts read back. A shared busy
 * flag disables every apply button while any apply coroutine runs, and applyStep refuses
 * non-memory steps while the instance's game session is active.
 */
package com.allavel.launcher.features.aiassist.change

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.AiCard
import com.allavel.launcher.features.aiassist.AiPage
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * AI Change: the user asks, in their own words, to change their instance. Enzica
 * (the instance summary is sent only after the explicit AI consent) proposes a
 * reviewable plan: install a mod, disable/remove an installed mod, or a memory change.
 * Nothing changes during planning; every step is applied only when the user confirms it.
 */

internal val AppServices.instanceChanger: InstanceChanger get() = feature(InstanceChanger::class) {
    // The endpoint drops every trailing slash from the site address before adding "/mcp", so a
    // site ending in "/" or "//" still yields exactly one slash before "mcp".
    InstanceChanger(
        aiAssist, content, instances,
        AllavelMcpClient(http, endpoints.site.trimEnd('/') + "/mcp"),
    )
}

/**
 * Maps each step kind to its button label; an Install step with no author shows "?" in the
 * author's place.
 */
@Composable
private fun stepLabel(step: ChangeStep): String = when (step) {
    is ChangeStep.Install -> EnzicaStrings.changeInstall(step.title, step.author ?: "?")
    is ChangeStep.Disable -> AiAssistStrings.fixDisable(step.mod.title)
    is ChangeStep.Remove -> EnzicaStrings.changeRemove(step.mod.title)
    is ChangeStep.SetMemory -> EnzicaStrings.fpsFixMemory(step.maxMb)
}

@Composable
internal fun InstanceChangeScreen(context: FeatureContext, instance: Instance) {
    val services = context.services
    val changer = services.instanceChanger
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.CHANGE)

    // Each value keeps its MutableState object as well as a delegate, because the objects
    // themselves are passed to askForChangePlan, which updates them after the coroutine finishes.
    val requestState = remember { mutableStateOf("") }
    var request by requestState
    val askingState = remember { mutableStateOf(false) }
    var asking by askingState
    val errorState = remember { mutableStateOf<UiText?>(null) }
    var error by errorState
    val planState = remember { mutableStateOf<ChangePlan?>(null) }
    var plan by planState
    // Holds one outcome per step, success with a message or failure with the exception; two steps
    // that compare equal would share a single entry.
    val done = remember { mutableStateMapOf<ChangeStep, Result<UiText>>() }
    // One flag shared by the per-step and apply-all buttons, so only one apply coroutine can be
    // started from this screen at a time.
    var busy by remember { mutableStateOf(false) }

    AiPage(context, EnzicaStrings.changeTitle(), "${instance.name} · ${instance.minecraftVersion}") {
        // 1) The request (never sent before consent).
        AiCard {
            Text(EnzicaStrings.changeIntro(), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = request, onValueChange = { request = it.take(600) },
                placeholder = changePlaceholderText,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5, minLines = 2,
            )
        }

        // 2) Ask Enzica (one explicit click → consent → request with instance summary).
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (asking) AiProgress(AiAssistStrings.asking())
            error?.let { ErrorBanner(it.text()) }
            // Stays disabled while a plan request is in flight or while the request is blank or
            // whitespace-only.
            AskEnzicaButton(
                label = EnzicaStrings.changePlan(),
                enabled = !asking && request.isNotBlank(),
                onClick = remember(gate, instance, scope, services, changer, language) {
                    {
                        // The first lambda builds the description of what will be sent: the
                        // cleaned request plus a note naming the instance facts attached to it.
                        gate.request({
                            "${InstanceChanger.cleanRequest(request)}\n(+ ${instance.minecraftVersion}, ${instance.loader.displayName}, memory, installed mod names)"
                        }) {
                            // Clears the old plan, error and step outcomes before launching, so
                            // results from an earlier plan never show next to a new one.
                            asking = true; error = null; plan = null; done.clear()
                            scope.launch {
                                askForChangePlan(services, instance, changer, language, requestState, planState, errorState, askingState)
                            }
                        }
                    }
                },
            )
        }

        // Copies the delegated property into a local so the null check allows smart casting inside
        // the card.
        val current = plan
        if (current != null) {
            AiCard {
                Text(EnzicaStrings.changeConfirmTitle(), style = MaterialTheme.typography.titleSmall)
                Text("${AiAssistStrings.aiExplanation()}: ${current.summary}", style = MaterialTheme.typography.bodyMedium)
                Text(
                    EnzicaStrings.changeConfirmNote(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (current.steps.isEmpty()) {
                    Text(EnzicaStrings.changeNoSteps(), style = MaterialTheme.typography.bodyMedium)
                }
                for (step in current.steps) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each step is applied only on the user's own click.
                            FilledTonalButton(
                                onClick = remember(scope, services, instance, changer, step) {
                                    {
                                        // The button is disabled once its step succeeds, but a
                                        // failed step stays clickable, so pressing it again
                                        // retries that step.
                                        scope.launch {
                                            busy = true
                                            try {
                                                applyStep(done, changer, instance, services, step)
                                            } finally {
                                                // Reset in finally so the buttons re-enable even if
                                                // the coroutine is cancelled while applying.
                                                busy = false
                                            }
                                        }
                                    }
                                },
                                enabled = !busy && done[step]?.isSuccess != true,
                            ) { Text(stepLabel(step)) }
                            // A success shows the message returned by the changer; a failure shows
                            // the exception converted to UI text in the error colour.
                            done[step]?.let { result ->
                                val outcome = result.exceptionOrNull()
                                if (outcome == null) {
                                    // exceptionOrNull returned null, so the result is a success
                                    // and getOrThrow returns its value here.
                                    Text(result.getOrThrow().text(), style = MaterialTheme.typography.bodySmall)
                                } else {
                                    Text(
                                        outcome.toUiText().text(), color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        step.reason?.let {
                            Text(
                                "${AiAssistStrings.fromAi()}: $it",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Offered only when the plan has two or more steps, since a single step already
                // has its own button.
                if (current.steps.size > 1) {
                    FilledTonalButton(
                        onClick = remember(scope, current, services, instance, changer) {
                            {
                                scope.launch {
                                    busy = true
                                    try {
                                        // Runs the steps in plan order and skips those that
                                        // already succeeded. A failure does not stop the loop
                                        // because applyStep records it and does not throw. With
                                        // three steps where the second fails, steps one and three
                                        // succeed, and the button stays enabled so the second can
                                        // be retried.
                                        for (step in current.steps) {
                                            if (done[step]?.isSuccess != true) {
                                                applyStep(done, changer, instance, services, step)
                                            }
                                        }
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                        },
                        enabled = !busy && current.steps.any { done[it]?.isSuccess != true },
                    ) { Text(EnzicaStrings.changeApplyAll(current.steps.size)) }
                }
                // Problems reported with the plan are listed as plain bullet lines below the
                // steps.
                if (current.problems.isNotEmpty()) {
                    Text(EnzicaStrings.changeProblems(), style = MaterialTheme.typography.titleSmall)
                    for (problem in current.problems) {
                        Text("• $problem", style = MaterialTheme.typography.bodySmall)
                    }
                }
                AiOutputNotes(current.rejected)
            }
        }
    }
    gate.Dialog()
}

/** Whether the instance's game session is currently active. */
private fun gameRunning(services: AppServices, instance: Instance): Boolean =
    services.launcher.sessions.value[instance.id]?.state?.value?.isActive == true

/** Applies one step and records its outcome; only memory changes are allowed while the game is running. */
internal suspend fun applyStep(
    done: SnapshotStateMap<ChangeStep, Result<UiText>>,
    changer: InstanceChanger,
    instance: Instance,
    services: AppServices,
    step: ChangeStep,
) {
    // The try expression's value is stored as the step's outcome, so every attempt that is not
    // cancelled records either a success or a failure.
    done[step] = try {
        // Memory changes may be applied while the game runs, but any other step throws here; the
        // catch below stores that as a user-facing failure instead of calling the changer.
        if (step !is ChangeStep.SetMemory && gameRunning(services, instance)) {
            throw UserFacingException(UiText.of(EnzicaStrings.fpsCloseGame))
        }
        Result.success(changer.apply(instance, step))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
