package com.allavel.launcher.features.modtools.boost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The performance boost of [instance]: the optimization mods that fit it (each can be left out),
 * the memory and JVM-flag advice, then apply or undo the last applied set.
 */
@Composable
fun BoostDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val boost = context.services.modTools.boost
    val plan by produceState<Result<BoostPlan>?>(null, instance.id) {
        value = if (instance.loader == LoaderType.VANILLA) null else runCatching { boost.plan(instance) }
    }
    val applied = remember(instance.id) { boost.applied(instance.id) }
    var chosen by remember(plan) {
        mutableStateOf(plan?.getOrNull()?.items.orEmpty().filter { it.candidate != null && it.conflictWith == null && it.mod.defaultOn }.map { it.mod.slug }.toSet())
    }
    var useMemory by remember(plan) { mutableStateOf(true) }
    var useFlags by remember(plan) { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsBoostDialogKt.speedIcon,
        title = { Text(ModToolsStrings.boostTitle(instance.name)) },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val result = plan
                when {
                    instance.loader == LoaderType.VANILLA -> Text(ModToolsStrings.boostVanilla())
                    result == null -> Text(ModToolsStrings.boostLoading())
                    result.isFailure -> ErrorBanner(message = result.exceptionOrNull()!!.toUiText().text())
                    else -> {
                        val p = result.getOrThrow()
                        Text(ModToolsStrings.boostIntro(instance.loader.displayName, instance.minecraftVersion))
                        p.items.forEach { item ->
                            val ready = item.candidate != null && item.conflictWith == null
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = item.mod.slug in chosen,
                                    onCheckedChange = { on -> chosen = if (on) chosen + item.mod.slug else chosen - item.mod.slug },
                                    enabled = ready,
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(item.mod.title, style = MaterialTheme.typography.bodyLarge)
                                    Text(
                                        when {
                                            item.conflictWith != null -> ModToolsStrings.skipConflict(item.conflictWith)
                                            item.skip == SkipReason.INSTALLED -> ModToolsStrings.skipInstalled()
                                            item.skip == SkipReason.NO_VERSION -> ModToolsStrings.skipNoVersion()
                                            item.skip == SkipReason.NOT_NEEDED -> ModToolsStrings.skipNotNeeded()
                                            else -> item.mod.why()
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        Text(ModToolsStrings.memoryTitle(), style = MaterialTheme.typography.titleSmall)
                        val memory = p.memory
                        val recommended = memory.recommendedMb
                        if (recommended != null && recommended != memory.currentMaxMb) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = useMemory, onCheckedChange = { useMemory = it })
                                Text(
                                    ModToolsStrings.memoryAdvice(
                                        Formatters.memoryMb(recommended), Formatters.memoryMb(memory.currentMaxMb), p.modCount,
                                        memory.physicalMb?.let { Formatters.memoryMb(it.toInt()) } ?: "?",
                                    ),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else {
                            Text(ModToolsStrings.memoryOk(Formatters.memoryMb(memory.currentMaxMb), p.modCount), style = MaterialTheme.typography.bodyMedium)
                        }
                        if (memory.jvmFlags != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = useFlags, onCheckedChange = { useFlags = it })
                                Text(ModToolsStrings.flagsAdvice(), style = MaterialTheme.typography.bodyMedium)
                            }
                        } else if (instance.settings.jvmArgs.isNotBlank()) {
                            Text(ModToolsStrings.flagsCustom(), style = MaterialTheme.typography.bodySmall)
                        }
                        if (p.items.none { it.candidate != null && it.conflictWith == null }) {
                            Text(ModToolsStrings.boostNothing(), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = {
            val p = plan?.getOrNull()
            Button(
                onClick = {
                    if (p != null) {
                        val recommended = p.memory.recommendedMb?.takeIf { useMemory && it != p.memory.currentMaxMb }
                        val flags = p.memory.jvmFlags?.takeIf { useFlags }
                        boost.apply(instance, p.items.filter { it.mod.slug in chosen && it.candidate != null }, recommended, flags)
                    }
                    onDismiss()
                },
                enabled = p != null,
                content = ComposableSingletonsBoostDialogKt.applyLabel,
            )
        },
        dismissButton = {
            Row {
                if (applied != null) {
                    TextButton(onClick = { boost.undo(instance); onDismiss() }, content = ComposableSingletonsBoostDialogKt.undoLabel)
                }
                TextButton(onClick = onDismiss, content = ComposableSingletonsBoostDialogKt.cancelLabel)
            }
        },
    )
}
