/*
 * Crash help: a beta-gated button snapshots the crash text and opens a dialog over it. The dialog
 * first prepares the input locally, then, when the CRASH_KB beta is on, loads community fixes for
 * that input, and offers AI advice only through the consent gate. Local and AI fixes are merged
 * into one list, while community fixes need a confirmation before they apply. Every apply goes
 * through one function that records Running, Done or Failed in a state map keyed by fix.key, so a
 * fix shows the same status whichever row applied it.
 */
package com.allavel.launcher.features.aiassist.crash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.crashFixer
import com.allavel.launcher.features.aiassist.crashKb
import com.allavel.launcher.features.aiassist.kb.CommunityFix
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * "Ask Enzica" about a crash: opens the crash help sheet for [instance] over the text
 * [buildPayload] returns. Hidden while the AI_CRASH_FIXER beta is off.
 */
@Composable
fun AskAiCrashButton(
    context: FeatureContext,
    instance: Instance,
    label: String,
    enabled: Boolean,
    buildPayload: () -> String,
) {
    // With the beta off nothing is composed, neither the button nor any sheet.
    if (!rememberBeta(BetaFeature.AI_CRASH_FIXER)) return
    // Holds the payload captured at click time; null means the sheet is closed.
    var open by remember { mutableStateOf<String?>(null) }
    // buildPayload runs once per click, so the sheet works on a snapshot even if the source text
    // changes afterwards.
    AskEnzicaButton(label = label, enabled = enabled, onClick = { open = buildPayload() })
    // Dismissing sets the text back to null, which removes the sheet from composition.
    open?.let { text ->
        CrashFixSheet(context, instance, text, onDismiss = { open = null })
    }
}

/** The text of a fix's button. */
@Composable
internal fun fixLabel(fix: FixAction): String = when (fix) {
    is FixAction.DisableMod -> AiAssistStrings.fixDisable(fix.mod.title)
    is FixAction.UpdateMod -> AiAssistStrings.fixUpdate(fix.mod.title)
    is FixAction.InstallProject -> AiAssistStrings.fixInstall(fix.title)
    is FixAction.RemoveDuplicate -> AiAssistStrings.fixRemoveDuplicate(fix.mod.title, fix.keep.title)
}

/** One local finding in the player's language. */
@Composable
internal fun findingText(f: CrashFinding): String = when (f) {
    is CrashFinding.MissingDependency -> f.requiredBy?.let { AiAssistStrings.findingMissingBy(it, f.dependency) }
        ?: AiAssistStrings.findingMissing(f.dependency)
    is CrashFinding.MixinFailure -> AiAssistStrings.findingMixin(f.entry?.title ?: f.mod)
    is CrashFinding.IncompatibleMods -> AiAssistStrings.findingIncompatible(f.mods.joinToString(", "))
    is CrashFinding.JavaMismatch -> AiAssistStrings.findingJava(f.requiredJava?.toString() ?: "?", f.runningJava?.toString() ?: "?")
    is CrashFinding.OutOfMemory -> AiAssistStrings.findingMemory(f.kind?.let { " ($it)" } ?: "")
    is CrashFinding.DuplicateMods -> AiAssistStrings.findingDuplicate(f.files.firstOrNull()?.title ?: f.key, f.files.size)
}

/**
 * The crash help sheet: the launcher's own findings and fixes first (read locally, nothing sent),
 * community fixes when CRASH_KB is on, and Enzica's explanation only after consent. Every fix is
 * applied only on the player's click.
 */
@Composable
internal fun CrashFixSheet(context: FeatureContext, instance: Instance, rawText: String, onDismiss: () -> Unit) {
    val services = context.services
    val fixer = services.crashFixer
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // The consent gate is tied to the crash purpose; it wraps the AI request below.
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.CRASH)
    // Read once here and used both to load community fixes and to decide whether an applied fix is
    // remembered.
    val kbOn = rememberBeta(BetaFeature.CRASH_KB)

    // Local analysis only: the crash text is redacted and read against the installed mods.
    val prepared by produceState<Result<CrashInput>?>(null, instance.id, rawText) {
        // Keyed by instance id and raw text. Blank text becomes a user-facing failure before
        // prepare is called; other exceptions are kept as a failed Result for the banner, while
        // cancellation is rethrown so a stopped producer stores nothing.
        value = try {
            if (rawText.isBlank()) throw UserFacingException(UiText.of(AiAssistStrings.noCrashText))
            Result.success(fixer.prepare(instance, rawText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // Null while preparing or after a failure; every section after the status line depends on it.
    val input = prepared?.getOrNull()
    // Loaded only when the input exists and the beta is on; any error from the lookup leaves an
    // empty list, so the community section stays hidden.
    val community by produceState<List<CommunityFix>>(emptyList(), input, kbOn) {
        if (input != null && kbOn) value = runCatching { services.crashKb.communityFixes(input) }.getOrDefault(emptyList())
    }
    // Kept as MutableState objects rather than delegates because requestCrashAdvice receives and
    // writes them directly.
    val advice = remember { mutableStateOf<CrashAdvice?>(null) }
    val aiError = remember { mutableStateOf<UiText?>(null) }
    val asking = remember { mutableStateOf(false) }
    // An absent key means the fix has not been tried, so its row shows the Apply button.
    val states = remember { mutableStateMapOf<String, FixState>() }
    // The community fix waiting for the player's confirmation; non-null shows the confirm dialog.
    var confirmCommunity by remember { mutableStateOf<CommunityFix?>(null) }

    // Does nothing while the input is missing. Otherwise it launches a coroutine that marks the
    // fix Running, then stores Done with the apply result or Failed with the error text.
    val applyFix: (FixAction) -> Unit = { fix ->
        val data = input
        if (data != null) scope.launch {
            // Set before the work starts, so the row swaps its Apply button for a spinner and
            // cannot be clicked again mid-apply.
            states[fix.key] = FixState.Running
            states[fix.key] = try {
                val done = FixState.Done(fixer.apply(instance, fix))
                // Only after apply returns and only with the beta on; it runs inside the same try,
                // so its outcome decides the stored state too.
                if (kbOn) services.crashKb.rememberApplied(data, fix)
                done
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FixState.Failed(e.toUiText())
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = CrashFixUiSingletons.CrashTitleText,
        text = {
            Column(
                Modifier.widthIn(min = 420.dp, max = 680.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Null shows a reading spinner and a failure shows its message; a success falls
                // through to the findings below.
                val result = prepared
                when {
                    result == null -> AiProgress(AiAssistStrings.reading())
                    result.isFailure -> ErrorBanner(result.exceptionOrNull()!!.toUiText().text())
                }
                if (input != null) {
                    Text(AiAssistStrings.localFindings(), style = MaterialTheme.typography.titleSmall)
                    // An empty findings list still shows the heading, followed by a no-findings
                    // line.
                    if (input.findings.isEmpty()) {
                        Text(AiAssistStrings.noLocalFindings(), style = MaterialTheme.typography.bodySmall)
                    }
                    input.findings.forEach { Text("• ${findingText(it)}", style = MaterialTheme.typography.bodyMedium) }

                    // The AI advice, if any; it adds an explanation block and feeds its fixes into
                    // the merge.
                    val current = advice.value
                    if (current != null) {
                        Text(AiAssistStrings.aiExplanation(), style = MaterialTheme.typography.titleSmall)
                        Text(current.explanation, style = MaterialTheme.typography.bodyMedium)
                        current.culprit?.let { Text(AiAssistStrings.likelyCulprit(it.title), style = MaterialTheme.typography.bodyMedium) }
                        // The rejected part of the advice is passed to the notes shown under the
                        // AI output.
                        AiOutputNotes(current.rejected)
                    }

                    // Before any advice arrives, the merge gets an empty AI list, so only local
                    // fixes show; once advice arrives the list is recomputed.
                    val fixes = fixer.merge(input.localFixes, current?.fixes.orEmpty())
                    if (fixes.isNotEmpty()) {
                        Text(AiAssistStrings.suggestedFixes(), style = MaterialTheme.typography.titleSmall)
                        // Each row reads its status from the shared map by fix.key.
                        fixes.forEach { fix -> FixRow(fix, states[fix.key], null) { applyFix(fix) } }
                    }

                    // Community rows set the pending confirmation instead of applying, and carry a
                    // note with the report count.
                    if (community.isNotEmpty()) {
                        Text(EnzicaStrings.kbFixesTitle(), style = MaterialTheme.typography.titleSmall)
                        Text(
                            EnzicaStrings.kbFixesNote(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        community.forEach { c ->
                            FixRow(c.fix, states[c.fix.key], EnzicaStrings.kbCommunity(c.reports)) { confirmCommunity = c }
                        }
                    }

                    if (asking.value) AiProgress(AiAssistStrings.asking())
                    aiError.value?.let { ErrorBanner(it.text()) }
                    // The ask button stays only until advice exists; after that the sheet shows
                    // the answer instead.
                    if (current == null) {
                        FilledTonalButton(
                            enabled = !asking.value,
                            onClick = {
                                // The exact payload is shown in the consent dialog before anything is sent.
                                gate.request({ input.payload() }) {
                                    // Set inside the gate callback, so nothing changes if consent
                                    // is refused.
                                    asking.value = true
                                    aiError.value = null
                                    // requestCrashAdvice receives the advice, error and asking
                                    // states and writes its results into them.
                                    scope.launch { requestCrashAdvice(fixer, input, language, advice, aiError, asking) }
                                }
                            },
                            content = CrashFixUiSingletons.AskAiRow,
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = CrashFixUiSingletons.CloseText) },
    )
    // Composed beside the alert dialog, not inside it, so the consent dialog is not limited by the
    // sheet's scrolling column.
    gate.Dialog()

    // Confirming applies the same fix through applyFix, so its status lands in the shared map
    // under the same key.
    confirmCommunity?.let { c ->
        ConfirmDialog(
            title = EnzicaStrings.kbConfirmTitle(),
            body = EnzicaStrings.kbConfirmText(fixLabel(c.fix), c.reports),
            confirmLabel = AiAssistStrings.apply(),
            onConfirm = { applyFix(c.fix) },
            onDismiss = { confirmCommunity = null },
        )
    }
}

/** A fix with its reason, its Apply button and the outcome once applied. */
@Composable
private fun FixRow(fix: FixAction, state: FixState?, note: String?, onApply: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(fixLabel(fix), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // Running shows a spinner with no label and Done shows the applied text; null and
            // Failed both show Apply, so a failed fix can be tried again.
            when (state) {
                FixState.Running -> AiProgress("")
                is FixState.Done -> Text(AiAssistStrings.applied(), style = MaterialTheme.typography.bodySmall)
                else -> OutlinedButton(onClick = onApply, content = CrashFixUiSingletons.ApplyText)
            }
        }
        // An AI-sourced reason gets the from-AI prefix, then the community note is appended.
        // Example: reason "x" from AI with a note gives "<from AI>: x  ·  <note>"; a local fix
        // with no reason and no note gives "".
        val reason = listOfNotNull(
            fix.reason?.let { if (fix.fromAi) "${AiAssistStrings.fromAi()}: $it" else it },
            note,
        ).joinToString("  ·  ")
        // The reason line is skipped when there is neither a reason nor a note.
        if (reason.isNotEmpty()) {
            Text(reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Under the row, Done shows the apply result text and Failed shows the error in the error
        // color.
        when (state) {
            is FixState.Done -> Text(state.text.text(), style = MaterialTheme.typography.bodySmall)
            is FixState.Failed -> Text(state.text.text(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
    }
}
