/*
 * Shows a bisect run for one instance by reading that instance's entry from the test lab's shared
 * bisect map and picking one of four views: intro, running, error or result. Intro loads a plan in
 * the background and starts the run. Running draws progress from the live snapshot and offers
 * cancel. Result lists culprits and confidence, and its actions hand state holders to
 * disableAndNotify and checkUpdates. The screen only reads the flow and calls lab methods. It
 * never writes BisectState itself, so each view change comes from a new map emission.
 */
package com.allavel.launcher.features.testlab.bisect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.features.testlab.BisectState
import com.allavel.launcher.features.testlab.OutcomeDetails
import com.allavel.launcher.features.testlab.OutcomeFiles
import com.allavel.launcher.features.testlab.ResultHeader
import com.allavel.launcher.features.testlab.TestLabStrings
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Бисект для одной сборки: стартовый экран, ход поиска мода, итог и действия:
 * отключить найденное в реальной сборке или проверить вышедшие обновления.
 *
 * Состояние бисекта берётся из общего списка лаборатории по id сборки:
 * экран только отображает [BisectState].
 */
@Composable
fun BisectScreen(context: FeatureContext, instance: Instance) {
    val lab = context.services.testLab
    // collectAsState recomposes the screen on every map emission, and the lookup by instance.id
    // ignores bisects of other instances; a missing key yields null and therefore the intro.
    val bisects by lab.bisects.collectAsState()
    val state = bisects[instance.id]
    // The compact flag only switches the horizontal padding between 16 and 28 dp.
    val compact = context.windowSize.isCompact

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader(title = TestLabStrings.bisectTitle(), subtitle = instance.name,
                     navigator = context.navigator)

        // widthIn caps the card at 900 dp on wide windows, while fillMaxWidth lets it shrink on
        // narrow ones.
        Card(Modifier.fillMaxWidth().widthIn(max = 900.dp),
             shape = MaterialTheme.shapes.large,
             colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Branch order matters: running is tested before error, so a state that is still
                // running shows progress even if error is set, and Result is reached only when not
                // running and error is null.
                when {
                    state == null -> Intro(context = context, instance = instance)
                    state.running -> Running(context = context, instance = instance, state = state)
                    state.error != null -> {
                        ErrorBanner(message = state.error.text())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            // Dismissing is the only way out of the error view; if the entry
                            // leaves the map, state becomes null and the intro is shown again.
                            OutlinedButton(onClick = { lab.dismissBisect(instance.id) }) {
                                Text(TestLabStrings.bisectBack())
                            }
                        }
                    }
                    else -> Result(context = context, instance = instance, state = state)
                }
            }
        }
    }
}

/** Стартовый экран: объяснение, план и кнопка запуска. */
@Composable
private fun Intro(context: FeatureContext, instance: Instance) {
    val lab = context.services.testLab
    // produceState starts at null, which means still loading, and reruns when instance.id changes;
    // runCatching turns an exception from plan() into a failed Result that the onFailure branch
    // shows as a banner.
    val plan by produceState<Result<BisectPlan>?>(null, instance.id) {
        value = runCatching { lab.bisect().plan(instance) }
    }
    // The blocking reason is computed once per instance id and is not recomputed on other
    // recompositions while the same instance stays on screen.
    val blocked = remember(instance.id) { lab.cannotTest(instance) }

    Text(TestLabStrings.bisectIntro(instance.name), style = MaterialTheme.typography.bodyMedium)
    when (val result = plan) {
        null -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(TestLabStrings.bisectReading())
        }
        else -> result.fold(
            onSuccess = { plan ->
                if (plan.mods == 0) {
                    // With zero mods only this note appears, and no counts or start button are
                    // offered.
                    IconNote(icon = Icons.Outlined.Info,
                             text = TestLabStrings.bisectNoMods())
                } else {
                    Text(
                        TestLabStrings.bisectCounts(plan.mods, plan.units, plan.estimatedTests),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The same blocked value both shows the reason and disables the start button
                    // below, so the two always agree.
                    if (blocked != null) ErrorBanner(message = blocked.text())
                    AccentButton(
                        text = TestLabStrings.bisectStart(),
                        onClick = {
                            try {
                                // startBisect runs synchronously inside the click handler;
                                // anything it throws is routed to the notifier instead of escaping
                                // the UI callback.
                                lab.startBisect(instance)
                            } catch (e: Throwable) {
                                context.services.notifier.error(e.toUiText())
                            }
                        },
                        icon = Icons.Outlined.BugReport,
                        enabled = blocked == null,
                    )
                }
            },
            onFailure = { ErrorBanner(message = it.toUiText().text()) },
        )
    }
}

/** Ход бисекта: прогресс по текущему шагу, его фаза и кнопка отмены. */
@Composable
private fun Running(
    context: FeatureContext,
    instance: Instance,
    state: com.allavel.launcher.features.testlab.BisectState,
) {
    val language = LocalLanguage.current
    val live = state.live
    // Here plan is the live progress snapshot, not a BisectPlan, and it is null until the run
    // publishes one.
    val plan = live?.progress
    // Progress is (step - 1) / max(estimatedTotal, 1), clamped to 0..1: step 3 of 8 gives 0.25,
    // step 1 gives 0, a zero total divides by 1, and a step past the total clamps to 1. With no
    // snapshot, label falls back to the reading text and progress is null. The ETA divides
    // milliseconds by 1000 with integer division, so 90500 ms becomes 90 seconds.
    LabeledProgress(
        label = plan?.let { TestLabStrings.bisectStep(it.step, it.estimatedTotal) }
            ?: TestLabStrings.bisectReading(),
        progress = plan?.let { ((it.step - 1).toFloat() / it.estimatedTotal.coerceAtLeast(1)).coerceIn(0f, 1f) },
        note = live?.etaMs?.let { TestLabStrings.bisectEta(Formatters.playtime(it / 1000, language)) },
    )
    if (plan != null) {
        // The when is used as an expression over BisectPhase, so every phase needs a branch here;
        // halving and pair search also show how many units are being tested.
        Text(when (plan.phase) {
            BisectPhase.REPRODUCE -> TestLabStrings.bisectPhaseReproduce()
            BisectPhase.NO_MODS -> TestLabStrings.bisectPhaseNoMods()
            BisectPhase.HALVING -> TestLabStrings.bisectPhaseHalving(plan.testing.size)
            BisectPhase.PAIR_SEARCH -> TestLabStrings.bisectPhasePair(plan.testing.size)
            BisectPhase.VERIFY -> TestLabStrings.bisectPhaseVerify()
        }, style = MaterialTheme.typography.bodyMedium)
    }
    // Only the Preparing and Running launch statuses get a line; any other status, or no snapshot
    // at all, shows nothing.
    when (val status = live?.status) {
        is TestLaunchStatus.Preparing -> Text(TestLabStrings.preparingGame(),
                                              style = MaterialTheme.typography.bodySmall,
                                              color = MaterialTheme.colorScheme.onSurfaceVariant)
        is TestLaunchStatus.Running -> Text(TestLabStrings.gameRunning(),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> Unit
    }
    TextButton(onClick = { context.services.testLab.cancelBisect(instance.id) }) {
        Text(TestLabStrings.bisectCancel())
    }
}

/**
 * Итог бисекта: найденный мод (или группа), библиотеки, уверенность,
 * подробности последнего сбоя и действия.
 */
@Composable
private fun Result(context: FeatureContext, instance: Instance,
                   state: com.allavel.launcher.features.testlab.BisectState) {
    // Without a report nothing is rendered, not even the back button at the end.
    val report = state.report ?: return
    val lab = context.services.testLab
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Результаты проверки обновлений и отключения привязаны к отчёту.
    val updatesState = remember(report) { mutableStateOf<List<ContentUpdate>?>(null) }
    // The raw MutableState objects are kept next to the delegates because the suspend helpers
    // receive the holders and write into them after the coroutine finishes.
    var updates by updatesState
    val checkingState = remember(report) { mutableStateOf(false) }
    var checking by checkingState
    val disabledState = remember(report) { mutableStateOf(false) }
    var disabled by disabledState

    when (val result = report.result) {
        is BisectResult.Found -> {
            // Names follow culprit order and are reused for the header and both action helpers.
            val names = result.culprits.map { report.title(it) }
            // One name uses the single form and two the pair form; three or more are joined with
            // the default ", " separator.
            ResultHeader(Icons.Outlined.BugReport, when (names.size) {
                1 -> TestLabStrings.bisectFoundOne(names[0])
                2 -> TestLabStrings.bisectFoundPair(names[0], names[1])
                else -> TestLabStrings.bisectFoundGroup(names.joinToString())
            }, true)
            // Библиотеки-зависимости найденных модов.
            val libs = result.culprits.flatMap { report.graph.libraries(it) }.distinct()
            // flatMap collects each culprit's libraries and distinct drops repeats, so a library
            // shared by both culprits of a pair is listed once.
            if (libs.isNotEmpty()) {
                Text(TestLabStrings.bisectLibraries(libs.joinToString { report.title(it) }),
                     style = MaterialTheme.typography.bodySmall,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Уверенность в результате.
            Text(when {
                // Verified pairs are tested before verified singles, and libraryCause is only
                // consulted when the result is unverified.
                result.verified && result.culprits.size >= 2 -> TestLabStrings.confidenceHighPair()
                result.verified -> TestLabStrings.confidenceHigh()
                result.libraryCause.isNotEmpty() ->
                    TestLabStrings.confidenceLibrary(
                        result.libraryCause.joinToString { report.title(it) })
                else -> TestLabStrings.confidenceLow()
            }, style = MaterialTheme.typography.bodyMedium)
            if (result.sawTimeouts) {
                IconNote(Icons.Outlined.Info, TestLabStrings.timeoutsNote())
            }
            OutcomeDetails(report.lastFailure)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The button stays enabled until disabledState is set to true; the helper runs in
                // the composition scope, so it is cancelled if this view leaves composition.
                AccentButton(TestLabStrings.disableInReal(), enabled = !disabled, icon = Icons.Outlined.Block,
                    onClick = { scope.launch { disableAndNotify(context.services, names, instance, lab, result, disabledState) } })
                // checking is set to true synchronously before launching, so a second tap is
                // refused at once; nothing in this composable sets it back, and checkingState is
                // handed to checkUpdates.
                OutlinedButton(enabled = !checking, onClick = {
                    checking = true
                    scope.launch { checkUpdates(lab, instance, result, context.services, names, updatesState, checkingState) }
                }) {
                    // While checking, a spinner takes the place of the search icon inside the same
                    // button.
                    if (checking) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Outlined.Search, contentDescription = null,
                              modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(TestLabStrings.lookForUpdate())
                }
                OutcomeFiles(report.lastFailure)
            }
            // An empty list is treated like null, so neither rows nor the apply button appear.
            // Setting updates to emptyList after applying therefore hides the whole section.
            val found = updates?.takeIf { it.isNotEmpty() }
            if (found != null) {
                found.forEach { update ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each row shows the title and version number of the latest release found
                        // for that update.
                        Text(
                            TestLabStrings.updateFound(update.latest.projectTitle, update.latest.versionNumber),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                OutlinedButton(onClick = {
                    context.services.content.applyUpdates(instance, found) {
                        updates = emptyList()
                    }
                }) { Text(TestLabStrings.updateApplied()) }
            }
        }
        is BisectResult.NotModRelated -> {
            // A crash not tied to mods still shows the last failure's details and files, but it
            // offers no disable or update actions.
            ResultHeader(Icons.Outlined.ErrorOutline, TestLabStrings.notModRelated(), true)
            OutcomeDetails(report.lastFailure)
            Row(verticalAlignment = Alignment.Top) {
                OutcomeFiles(report.lastFailure)
            }
        }
        is BisectResult.NotReproduced ->
            ResultHeader(Icons.Outlined.TaskAlt, TestLabStrings.notReproduced(), false)
    }

    // The step count comes from the result itself, and the duration is converted from milliseconds
    // to whole seconds before formatting.
    Text(TestLabStrings.tookTime(report.result.steps, Formatters.playtime(report.durationMs / 1000, language)),
         style = MaterialTheme.typography.bodySmall,
         color = MaterialTheme.colorScheme.onSurfaceVariant)

    // Back dismisses the stored bisect for this instance, the same call used by the error view.
    TextButton(onClick = { lab.dismissBisect(instance.id) }) { Text(TestLabStrings.bisectBack()) }
}
