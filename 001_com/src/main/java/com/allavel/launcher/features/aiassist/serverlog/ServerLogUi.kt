/*
 * Shows a chip that opens a dialog which reads a server log source on the IO dispatcher, runs the
 * local analyzer over its text and lists the resulting findings. Once the findings are shown, an
 * optional AI summary can be requested through a consent gate. The gate receives a payload built
 * from the same log and findings that are later passed to the advisor. The chip owns only the open
 * flag. The dialog holds the read result and the asking, summary and error state, which Compose
 * discards when the dialog leaves composition.
 */
package com.allavel.launcher.features.aiassist.serverlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.features.settings.SettingsStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ErrorBanner

import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The [ServerLogAdvisor] feature of these services, built on the shared [aiAssist]. */
val AppServices.serverLogAdvisor: ServerLogAdvisor
    get() = feature(ServerLogAdvisor::class) { ServerLogAdvisor(aiAssist) }

/**
 * Chip that opens the server log analysis; once the local analysis has the findings,
 * the dialog offers an optional "Ask Enzica" button on the same surface.
 * Renders nothing while BetaFeature.AI_SERVER_LOGS is off.
 */
@Composable
fun ServerLogAnalyzeChip(services: AppServices, source: ServerLogSource) {
    // While the beta flag is off, the composable returns before creating any state, so neither the
    // chip nor its dialog is composed.
    if (!rememberBeta(BetaFeature.AI_SERVER_LOGS)) return
    var open by remember { mutableStateOf(false) }
    AssistChip(
        onClick = { open = true },
        label = { Text(ServerLogStrings.analyze()) },
        leadingIcon = { Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp)) },
    )
    // The dialog is composed only while open, so closing it drops its remembered state; reopening
    // reads and analyzes the source again and clears any earlier summary.
    if (open) {
        ServerLogDialog(services, source, onDismiss = { open = false })
    }
}

@Composable
private fun ServerLogDialog(
    services: AppServices,
    source: ServerLogSource,
    onDismiss: () -> Unit,
) {
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val advisor = services.serverLogAdvisor
    // Consent gate: the optional AI question is confirmed here before its payload is sent.
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.SERVER_LOG)

    // Starts as null, which shows the reading progress, and restarts whenever source changes. Only
    // source.read is moved to Dispatchers.IO; the analysis runs back on the producer's context.
    // CancellationException is rethrown so that cancelling the producer never ends up stored as a
    // failed read.
    val read by produceState<Result<Pair<ServerLogText, List<ServerFinding>>>?>(null, source) {
        value = try {
            val log = withContext(Dispatchers.IO) { source.read() }
            Result.success(log to ServerLogAnalyzer.analyze(log.text))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // asking disables the ask button and shows progress; a non-null summary hides the button;
    // error holds the failure of the latest request only.
    var asking by remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ServerLogStrings.title()) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 640.dp)
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Copied into a local because the delegated read property cannot be smart-cast
                // after the null check.
                val result = read
                when {
                    // The local analysis answers first; a failed read shows an
                    // error banner instead.
                    result == null -> AiProgress(ServerLogStrings.reading())
                    // exceptionOrNull is non-null here because isFailure was just checked.
                    result.isFailure -> ErrorBanner(result.exceptionOrNull()!!.toUiText().text())
                    else -> {
                        // getOrThrow cannot throw on this branch, since failures were handled
                        // above.
                        val (log, findings) = result.getOrThrow()
                        // A whitespace-only log also counts as empty, so no findings and no ask
                        // button are shown for it.
                        if (log.text.isBlank()) {
                            // Empty source: no findings, only the "no log" note.
                            Text(ServerLogStrings.noLog(), style = MaterialTheme.typography.bodyMedium)
                        } else {
                            Text(
                                ServerLogStrings.source(log.origin),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // With no findings the ask button is still offered below, so the AI
                            // can be asked about a log with no matches.
                            if (findings.isEmpty()) {
                                Text(ServerLogStrings.nothingFound(), style = MaterialTheme.typography.bodyMedium)
                            }
                            findings.forEach { f ->
                                Text(f.title.text(), style = MaterialTheme.typography.titleSmall)
                                Text(f.detail.text(), style = MaterialTheme.typography.bodyMedium)
                                Text(f.fix.text(), style = MaterialTheme.typography.bodyMedium)
                                // Evidence is optional per finding and shown only when present.
                                f.evidence?.let { e ->
                                    Text(
                                        ServerLogStrings.evidence(e),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }

                            // The summary appears under the findings together with the standard AI
                            // output notes.
                            summary?.let { s ->
                                Text("${AiAssistStrings.aiExplanation()}: $s", style = MaterialTheme.typography.bodyMedium)
                                AiOutputNotes()
                            }
                            if (asking) {
                                AiProgress(AiAssistStrings.asking())
                            }
                            error?.let { e -> ErrorBanner(e.text()) }

                            // The optional AI question is offered until a summary exists.
                            if (summary == null) {
                                AskEnzicaButton(
                                    label = ServerLogStrings.ask(),
                                    enabled = !asking,
                                    onClick = remember(gate, log, findings, scope, advisor, language) {
                                        {
                                            // The first lambda lets the gate build the payload
                                            // lazily. The second lambda runs only once the gate
                                            // lets the request proceed.
                                            gate.request({ ServerLogAdvisor.payload(log, findings) }) {
                                                asking = true
                                                // Clears the previous failure so a retry starts
                                                // without a stale banner.
                                                error = null
                                                // Launched in the dialog's composition scope, so
                                                // dismissing the dialog cancels the request.
                                                // Cancellation is rethrown instead of shown, and
                                                // finally still resets asking.
                                                scope.launch {
                                                    try {
                                                        summary = advisor.ask(log, findings, language)
                                                    } catch (e: CancellationException) {
                                                        throw e
                                                    } catch (e: Exception) {
                                                        // On any other failure summary stays null, so the
                                                        // ask button stays available for another try.
                                                        error = e.toUiText()
                                                    } finally {
                                                        asking = false
                                                    }
                                                }
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(ServerLogStrings.close()) }
        },
    )
    // The gate's own dialog is composed after the AlertDialog in the same composable, so its
    // confirmation can appear over the analysis dialog.
    gate.Dialog()
}
