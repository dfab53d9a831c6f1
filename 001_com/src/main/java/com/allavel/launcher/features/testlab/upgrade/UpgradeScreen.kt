package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.features.modwatch.MissingItemRow
import com.allavel.launcher.features.modwatch.UpgradeReplacements
import com.allavel.launcher.features.modwatch.WatchAllButton
import com.allavel.launcher.features.testlab.OutcomeDetails
import com.allavel.launcher.features.testlab.OutcomeFiles
import com.allavel.launcher.features.testlab.ResultHeader
import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.features.testlab.TestLabPage
import com.allavel.launcher.features.testlab.TestLabStrings
import com.allavel.launcher.features.testlab.UpgradeState
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.game.Rules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CheckboxRow
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Version upgrade: pick a newer Minecraft release, check which content has a version for it,
 * then build an upgraded copy of the instance and test-launch it. The session itself lives in
 * [TestLab.upgrades]; this screen only shows it.
 */
@Composable
fun UpgradeScreen(context: FeatureContext, instance: Instance) {
    val lab = context.services.testLab
    val upgrades by lab.upgrades.collectAsState()
    val state = upgrades[instance.id]
    TestLabPage(context, TestLabStrings.upgradeTitle(), instance) {
        when {
            state == null -> Setup(context, lab, instance)
            state.error != null -> {
                ErrorBanner(message = state.error.text())
                OutlinedButton(onClick = { lab.dismissUpgrade(instance.id) }) { Text(TestLabStrings.back()) }
            }
            state.result == null -> LabeledProgress(
                label = state.stage?.let { TestLab.stageLabel(it).text() } ?: TestLabStrings.stageCreating(),
            )
            else -> Created(lab, instance, state)
        }
    }
}

/** Target version, loader build, content check and the options of the new instance. */
@Composable
private fun Setup(context: FeatureContext, lab: TestLab, instance: Instance) {
    val scope = rememberCoroutineScope()
    // Newer releases only, newest first; null while the manifest is read.
    val versions by produceState<Result<List<String>>?>(null, instance.minecraftVersion) {
        value = runCatching {
            context.services.versionManifest.get().versions
                .filter { it.type == "release" && Rules.compareVersions(it.id, instance.minecraftVersion) > 0 }
                .map { it.id }
        }
    }
    Text(TestLabStrings.upgradeIntro(instance.name), style = MaterialTheme.typography.bodyMedium)
    val list = when (val r = versions) {
        null -> { LabeledProgress(label = TestLabStrings.checking(0, 0)); return }
        else -> r.getOrElse { ErrorBanner(message = it.toUiText().text()); return }
    }
    if (list.isEmpty()) {
        IconNote(Icons.Outlined.Info, TestLabStrings.noNewerVersions(instance.minecraftVersion))
        return
    }
    var target by remember(list) { mutableStateOf(list.first()) }
    Text(TestLabStrings.targetVersion(), style = MaterialTheme.typography.titleSmall)
    list.take(8).forEach { v -> RadioRow(selected = v == target, label = v, onClick = { target = v }) }

    // The loader build for the target; "" for vanilla, null when the loader has none yet.
    val loader by produceState<Result<String?>?>(null, target) {
        value = runCatching { lab.upgrade.loaderFor(instance, target) }
    }
    val loaderVersion = when (val r = loader) {
        null -> return
        else -> r.getOrElse { ErrorBanner(message = it.toUiText().text()); return }
    }
    if (loaderVersion == null) {
        ErrorBanner(message = TestLabStrings.noLoaderFor(instance.loader.displayName, target))
        return
    }
    if (instance.loader != LoaderType.VANILLA) {
        Text(TestLabStrings.loaderFor(instance.loader.displayName, loaderVersion, target), style = MaterialTheme.typography.bodyMedium)
    }

    val checkState = remember(target, loaderVersion) { mutableStateOf<CheckState>(CheckState.Idle) }
    when (val c = checkState.value) {
        CheckState.Idle -> AccentButton(
            text = TestLabStrings.checkContent(),
            onClick = { scope.launch { runUpgradeCheck(lab, instance, target, loaderVersion, checkState) } },
        )
        is CheckState.Running -> LabeledProgress(
            label = TestLabStrings.checking(c.done, c.total),
            progress = if (c.total > 0) c.done.toFloat() / c.total else null,
        )
        is CheckState.Failed -> ErrorBanner(message = c.error.text())
        is CheckState.Done -> CheckResult(context, lab, instance, target, c.check)
    }
}

/** What the check found, and the options the new instance is built with. */
@Composable
private fun CheckResult(context: FeatureContext, lab: TestLab, instance: Instance, target: String, check: UpgradeCheck) {
    val replacements = remember(check) { UpgradeReplacements() }
    if (check.items.isEmpty()) {
        IconNote(Icons.Outlined.Info, TestLabStrings.nothingToCheck())
    }
    listOf(
        ContentKind.MODS to TestLabStrings.summaryMods,
        ContentKind.RESOURCE_PACKS to TestLabStrings.summaryPacks,
        ContentKind.SHADERS to TestLabStrings.summaryShaders,
    ).forEach { (kind, line) ->
        val items = check.ofKind(kind)
        if (items.isNotEmpty()) {
            Text(line(items.count { it.candidate != null }, items.size, target), style = MaterialTheme.typography.bodyMedium)
        }
    }
    var policy by remember(check) { mutableStateOf(MissingPolicy.KEEP_DISABLED) }
    if (check.missing.isNotEmpty()) {
        Text(TestLabStrings.missingTitle(target), style = MaterialTheme.typography.titleSmall)
        WatchAllButton(context, instance, check)
        check.missing.forEach { item ->
            val reason = when (item.missing) {
                MissingReason.UNKNOWN_SOURCE -> TestLabStrings.reasonUnknown()
                MissingReason.CHECK_FAILED -> TestLabStrings.reasonFailed(item.error?.text().orEmpty())
                MissingReason.NO_VERSION, null -> TestLabStrings.reasonNoVersion()
            }
            MissingItemRow(context, instance, check, item, reason, replacements)
        }
        RadioRow(selected = policy == MissingPolicy.KEEP_DISABLED, label = TestLabStrings.keepDisabled(), onClick = { policy = MissingPolicy.KEEP_DISABLED })
        RadioRow(selected = policy == MissingPolicy.LEAVE_OUT, label = TestLabStrings.leaveOut(), onClick = { policy = MissingPolicy.LEAVE_OUT })
    }
    val suggested = TestLabStrings.nameSuffix(instance.name, target)
    var name by remember(check) { mutableStateOf(suggested) }
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text(TestLabStrings.newName()) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    var copyWorlds by remember(check) { mutableStateOf(false) }
    CheckboxRow(checked = copyWorlds, onCheckedChange = { copyWorlds = it }) { Text(TestLabStrings.copyWorlds()) }
    if (copyWorlds) IconNote(Icons.Outlined.Info, TestLabStrings.worldsWarning())
    AccentButton(
        text = TestLabStrings.createUpgraded(name.trim().ifEmpty { suggested }),
        icon = Icons.Outlined.Upgrade,
        onClick = { lab.startUpgrade(instance, replacements.apply(check), name.trim().ifEmpty { suggested }, policy, copyWorlds) },
    )
}

/** The created instance: counts, problems, and its test launch. */
@Composable
private fun Created(lab: TestLab, instance: Instance, state: UpgradeState) {
    val result = state.result ?: return
    Text(
        TestLabStrings.created(result.instance.name, result.installed, result.keptDisabled, result.leftOut),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (result.missingDependencies.isNotEmpty()) {
        IconNote(Icons.Outlined.Info, TestLabStrings.missingDeps(result.missingDependencies.joinToString()))
    }
    if (result.blocked.isNotEmpty()) {
        IconNote(Icons.Outlined.Info, TestLabStrings.blockedFiles(result.blocked.joinToString()))
    }
    state.test?.let { outcome ->
        if (outcome.passed) ResultHeader(Icons.Outlined.TaskAlt, TestLabStrings.testPassed(), false)
        else ResultHeader(Icons.Outlined.ErrorOutline, TestLabStrings.testFailed(), true)
        OutcomeDetails(outcome)
        Row(verticalAlignment = Alignment.CenterVertically) { OutcomeFiles(outcome) }
    }
    if (state.testing) {
        LabeledProgress(label = TestLabStrings.phaseTesting())
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(enabled = !state.testing, onClick = { lab.testUpgraded(instance.id) }, content = ComposableSingletons.testLaunchNewContent)
        OutlinedButton(enabled = !state.testing, onClick = { lab.dismissUpgrade(instance.id) }, content = ComposableSingletons.dismissText)
    }
}
