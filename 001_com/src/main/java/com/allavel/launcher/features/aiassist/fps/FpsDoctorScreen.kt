package com.allavel.launcher.features.aiassist.fps

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiCard
import com.allavel.launcher.features.aiassist.AiPage
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.features.modtools.boost.BoostDialog
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Card content showing the localized "no causes" message.
 */
internal val fpsNoCausesText: @Composable ColumnScope.() -> Unit = {
    Text(
        text = EnzicaStrings.fpsNoCauses(),
        style = MaterialTheme.typography.bodyMedium,
    )
}

val AppServices.fpsDoctor: FpsDoctor
    get() = feature(FpsDoctor::class) { FpsDoctor(this) }

val AppServices.fpsAdvisor: FpsAdvisor
    get() = feature(FpsAdvisor::class) { FpsAdvisor(aiAssist) }

/**
 * Button text for a fix.
 */
@Composable
fun fixLabel(fix: FpsFix): String = when (fix) {
    is FpsFix.SetOption -> EnzicaStrings.fpsFixOption(fix.key, fix.value)
    is FpsFix.SetMemory -> EnzicaStrings.fpsFixMemory(fix.maxMb)
    FpsFix.TurnOffShaders -> EnzicaStrings.fpsFixShaders()
    is FpsFix.DisableMod -> AiAssistStrings.fixDisable(fix.mod.title)
    FpsFix.OpenBoost -> EnzicaStrings.fpsFixBoost()
}

/**
 * Shows the instance's performance facts, the rule-based causes with their fixes, and optional
 * AI advice that ranks and explains those causes.
 */
@Composable
@Suppress("LongMethod")
internal fun FpsDoctorScreen(context: FeatureContext, instance: Instance) {
    val services = context.services
    val doctor = services.fpsDoctor
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.FPS)

    val reload = remember { mutableStateOf(0) }
    // Re-reads whenever the instance id or the reload counter changes; the value stays null while
    // the first read runs. Cancellation is rethrown so that a read cut short by a key change or by
    // leaving the screen is not shown as an error.
    val facts by produceState<Result<FpsFacts>?>(null, instance.id, reload.value) {
        value = try {
            Result.success(doctor.facts(instance))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    val advice = remember { mutableStateOf<FpsAdvice?>(null) }
    val asking = remember { mutableStateOf(false) }
    val aiError = remember { mutableStateOf<UiText?>(null) }
    // Outcomes are looked up by the fix value itself, so the status shown next to a button belongs
    // to that fix, not to its cause.
    val done = remember { mutableStateMapOf<FpsFix, Result<UiText>>() }
    val boost = remember { mutableStateOf(false) }

    AiPage(
        context,
        EnzicaStrings.fpsTitle(),
        "${instance.name} · ${instance.minecraftVersion}",
    ) {
        // Copies the delegated state into a local so the null and failure checks below apply to
        // one value.
        val current = facts
        when {
            current == null -> AiProgress(EnzicaStrings.fpsReading())
            // The not-null assertion holds because this branch is reached only for a failure.
            current.isFailure -> ErrorBanner(current.exceptionOrNull()!!.toUiText().text())
            else -> {
                // Cannot throw here, since failures were handled by the branch above.
                val resolvedFacts = current.getOrThrow()
                // The rules run again only when a new facts value is read, not on every
                // recomposition.
                val causes = remember(resolvedFacts) { FpsRules.causes(resolvedFacts) }

                AiCard {
                    Text(EnzicaStrings.fpsFactsTitle(), style = MaterialTheme.typography.titleSmall)
                    Text(
                        EnzicaStrings.fpsFacts(
                            resolvedFacts.cpuCores,
                            resolvedFacts.physicalMb?.toString() ?: "?",
                            resolvedFacts.maxMemoryMb,
                            resolvedFacts.gpu ?: EnzicaStrings.fpsGpuUnknown(),
                            resolvedFacts.mods.count { it.enabled },
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        EnzicaStrings.fpsFrameLogNote(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                val resolved = advice.value
                if (resolved != null) {
                    AiCard {
                        Text(AiAssistStrings.aiExplanation(), style = MaterialTheme.typography.titleSmall)
                        Text(resolved.summary, style = MaterialTheme.typography.bodyMedium)
                        AiOutputNotes()
                    }
                }

                if (causes.isEmpty()) {
                    AiCard {
                        Text(
                            EnzicaStrings.fpsNoCauses(),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }

                // Before any advice arrives the rank list is empty, so every cause gets the same
                // key and the stable sort keeps the rule order. With rank [b, a] and causes [a, b,
                // c], the cards show b, a, c.
                val rank = resolved?.ranked?.map { it.first } ?: emptyList()
                // Causes the AI did not rank keep their place after the ranked ones.
                val ordered = causes.sortedBy { cause ->
                    rank.indexOf(cause.id).let { if (it < 0) Int.MAX_VALUE else it }
                }
                ordered.forEach { cause ->
                    AiCard {
                        Text(cause.title.text(), style = MaterialTheme.typography.titleSmall)
                        Text(cause.detail.text(), style = MaterialTheme.typography.bodyMedium)

                        // A cause with no entry in the ranking, or with a blank note, shows no AI
                        // line.
                        val note = advice.value?.ranked?.firstOrNull { it.first == cause.id }?.second
                        if (!note.isNullOrBlank()) {
                            Text(
                                "${AiAssistStrings.fromAi()}: $note",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        cause.fixes.forEach { fix ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The remembered lambda keeps the same onClick across
                                // recompositions unless the fix, scope, doctor or instance
                                // changes.
                                val onFix: () -> Unit = remember(fix, scope, doctor, instance) {
                                    {
                                        // The boost fix opens a dialog instead of running through
                                        // fixAction. Every other fix runs in the screen's scope,
                                        // so it stops if the screen leaves composition.
                                        if (fix == FpsFix.OpenBoost) boost.value = true
                                        else scope.launch { runFix(done, fix, doctor, instance) }
                                    }
                                }
                                FilledTonalButton(
                                    onClick = onFix,
                                    enabled = done[fix]?.isSuccess != true,
                                ) { Text(fixLabel(fix)) }
                                done[fix]?.let { outcome ->
                                    outcome.fold(
                                        onSuccess = {
                                            Text(it.text(), style = MaterialTheme.typography.bodySmall)
                                        },
                                        onFailure = {
                                            Text(
                                                it.toUiText().text(),
                                                color = MaterialTheme.colorScheme.error,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (asking.value) AiProgress(AiAssistStrings.asking())
                    aiError.value?.let { ErrorBanner(it.text()) }
                    // The ask button is offered only when there is something to rank and no advice
                    // has been received yet.
                    if (causes.isNotEmpty() && advice.value == null) {
                        // The payload is built only when the user asks; the gate handles consent first.
                        val requestAdvice = remember(services, gate, resolvedFacts, causes, scope, language) {
                            {
                                val advisor = services.fpsAdvisor
                                // The first lambda builds the payload that goes to the consent
                                // gate. The second sends the request once the gate lets it
                                // through.
                                gate.request(
                                    { advisor.payload(resolvedFacts, causes) },
                                    {
                                        asking.value = true
                                        aiError.value = null
                                        scope.launch {
                                            val result = runCatching { advisor.ask(resolvedFacts, causes, language) }
                                            result.fold(
                                                onSuccess = { advice.value = it },
                                                onFailure = { aiError.value = it.toUiText() },
                                            )
                                            // Cleared only after the result has been stored, so
                                            // the progress row and the new advice or error do not
                                            // show together.
                                            asking.value = false
                                        }
                                    },
                                )
                            }
                        }
                        AskEnzicaButton(
                            label = EnzicaStrings.fpsAsk(),
                            enabled = !asking.value,
                            onClick = requestAdvice,
                        )
                    }
                }
            }
        }
    }

    // Shown over every state of the page, including the loading one.
    gate.Dialog()

    // Opened by the boost fix. Closing it re-keys the facts read above.
    if (boost.value) {
        BoostDialog(
            context = context,
            instance = instance,
            onDismiss = {
                boost.value = false
                reload.value += 1 // a mod may have been switched on: re-read the facts
            },
        )
    }
}
