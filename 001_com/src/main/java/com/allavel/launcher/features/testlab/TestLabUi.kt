package com.allavel.launcher.features.testlab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.TaskAlt
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.testlab.bisect.BisectDestination
import com.allavel.launcher.features.testlab.matrix.TestMatrixDestination
import com.allavel.launcher.features.testlab.matrix.TestMatrixStrings
import com.allavel.launcher.features.testlab.upgrade.UpgradeDestination
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckboxRow
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.Formatters

/** The headline of a test result: an icon and one line, in the error colour when [failed]. */
@Composable
fun ResultHeader(icon: ImageVector, text: String, failed: Boolean) {
    val color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Text(text, style = MaterialTheme.typography.titleMedium, color = color)
    }
}

/** What went wrong in a failed test launch, in one paragraph; nothing for a passed or missing one. */
@Composable
fun OutcomeDetails(outcome: TestOutcome?) {
    val language = LocalLanguage.current
    val line = when (outcome) {
        is TestOutcome.Crashed -> outcome.summary?.takeIf { it.isNotBlank() } ?: TestLabStrings.crashedNoSummary()
        is TestOutcome.Timeout -> TestLabStrings.timedOut(Formatters.playtime(outcome.afterMs / 1000, language))
        is TestOutcome.Failed -> outcome.error.text()
        is TestOutcome.Reached, null -> return
    }
    Text(line, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Buttons that open the test's crash report and log, where the outcome has them. */
@Composable
fun OutcomeFiles(outcome: TestOutcome?) {
    val report = (outcome as? TestOutcome.Crashed)?.report
    report?.let { path ->
        TextButton(onClick = { DesktopIntegration.openFolder(path.parent) }) { Text(TestLabStrings.openCrashReport()) }
    }
    outcome?.log?.let { path ->
        TextButton(onClick = { DesktopIntegration.openFolder(path.parent) }) { Text(TestLabStrings.openLog()) }
    }
}

/** Whether updates offer "test before applying" (the SAFE_UPDATE_TEST beta). */
@Composable
fun rememberSafeUpdateChoice(): Boolean = rememberBeta(BetaFeature.SAFE_UPDATE_TEST)

/** The "Test before applying" tick of an update dialog; nothing while safe updates are off. */
@Composable
fun TestBeforeApplyingOption(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    if (!rememberSafeUpdateChoice()) return
    CheckboxRow(checked = checked, onCheckedChange = onCheckedChange) {
        Column(Modifier.padding(start = 8.dp)) {
            Text(TestLabStrings.testBeforeApplying(), style = MaterialTheme.typography.bodyMedium)
            Text(
                TestLabStrings.testBeforeApplyingHint(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Choice before content updates are applied: test them on a copy first ([TestLab.safeContentUpdate])
 * or go on as usual with [onProceed] (the review when [locksOn], else applying now). Starting a
 * test calls [onBackFinding] so the list of found updates is cleared while the test runs.
 */
@Composable
fun SafeUpdateChoiceDialog(
    context: FeatureContext,
    instance: Instance,
    updates: List<ContentUpdate>,
    locksOn: Boolean,
    onProceed: () -> Unit,
    onClose: () -> Unit,
    onBackFinding: () -> Unit,
) {
    val lab = context.services.testLab
    // Why a test cannot start now (game running, no account, another test), or null.
    val blocked = remember(instance, updates) { lab.cannotTest(instance) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(TestLabStrings.updateAllTitle(updates.size)) },
        text = {
            Column(Modifier.widthIn(min = 320.dp, max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(TestLabStrings.testBeforeApplyingHint(), style = MaterialTheme.typography.bodyMedium)
                blocked?.let { Text(it.text(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onClose(); onProceed() }) {
                    Text(if (locksOn) TestLabStrings.review() else TestLabStrings.applyNow())
                }
                AccentButton(
                    TestLabStrings.testAndApply(),
                    onClick = {
                        runCatching { lab.safeContentUpdate(instance, updates) }
                            .onSuccess { onBackFinding() }
                            .onFailure { context.services.notifier.error(it.toUiText()) }
                        onClose()
                    },
                    enabled = blocked == null,
                )
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(CommonStrings.cancel()) } },
    )
}

/**
 * The Test Lab entries of the instance menu: crash bisect, version upgrade and the pack test
 * matrix, each behind its beta. Each entry dismisses the menu before navigating.
 */
@Composable
fun TestLabMenuItems(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    if (rememberBeta(BetaFeature.CRASH_BISECT)) DropdownMenuItem(
        text = { Text(TestLabStrings.bisectMenu()) },
        onClick = { onDismiss(); context.navigator.push(BisectDestination(instance.id)) },
        leadingIcon = { Icon(Icons.Outlined.BugReport, null) },
    )
    if (rememberBeta(BetaFeature.VERSION_UPGRADE)) DropdownMenuItem(
        text = { Text(TestLabStrings.upgradeMenu()) },
        onClick = { onDismiss(); context.navigator.push(UpgradeDestination(instance.id)) },
        leadingIcon = { Icon(Icons.Outlined.Upgrade, null) },
    )
    if (rememberBeta(BetaFeature.PACK_TEST_MATRIX)) DropdownMenuItem(
        text = { Text(TestMatrixStrings.menuItem()) },
        onClick = { onDismiss(); context.navigator.push(TestMatrixDestination(instance.id)) },
        leadingIcon = { Icon(Icons.Outlined.GridView, null) },
    )
}

/**
 * The instance's safe update ([TestLab.safeUpdates]): its phase while it runs, then what came of
 * it (applied, rejected, not tested or a conflict) with the test's details, until dismissed.
 */
@Composable
fun SafeUpdatePanel(context: FeatureContext, instance: Instance) {
    val lab = context.services.testLab
    val all by lab.safeUpdates.collectAsState()
    val state = all[instance.id] ?: return
    val result = state.result
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when {
            state.running -> LabeledProgress(label = state.title.text() + (state.phase?.let { " · " + TestLab.phaseLabel(it, state.status).text() } ?: ""))
            state.error != null -> ErrorBanner(message = state.error.text())
            result is SafeUpdateResult.Applied ->
                ResultHeader(Icons.Outlined.TaskAlt, TestLabStrings.appliedTested(instance.name, result.changed), false)
            result is SafeUpdateResult.Rejected -> {
                ResultHeader(Icons.Outlined.ErrorOutline, TestLabStrings.rejectedTitle(), true)
                Text(TestLabStrings.rejectedBody(instance.name), style = MaterialTheme.typography.bodyMedium)
                OutcomeDetails(result.outcome)
            }
            result is SafeUpdateResult.NotTested ->
                ResultHeader(Icons.Outlined.ErrorOutline, TestLabStrings.notTested(result.outcome.error.text()), true)
            result is SafeUpdateResult.Conflict ->
                ResultHeader(Icons.Outlined.ErrorOutline, TestLabStrings.conflict(instance.name, result.paths.joinToString()), true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutcomeFiles(result?.outcome)
            if (state.running) TextButton(onClick = { lab.cancelSafeUpdate(instance.id) }) { Text(TestLabStrings.cancel()) }
            else TextButton(onClick = { lab.dismissSafeUpdate(instance.id) }) { Text(TestLabStrings.dismiss()) }
        }
    }
}
