package com.allavel.launcher.features.perf

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.allavel.launcher.core.net.DownloadMirrors
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.DownloadsWhilePlaying
import com.allavel.launcher.core.settings.PerformanceSettings
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Settings › Game › Performance: the settings of the performance betas that are on (smart memory,
 * the memory watcher, get ready on hover, downloads while playing, the download mirror and the
 * graphics driver check). With none of them on the card is omitted.
 */
@Composable
fun PerformanceSettingsSection(context: FeatureContext) {
    val smart = rememberBeta(BetaFeature.SMART_MEMORY)
    val heap = rememberBeta(BetaFeature.HEAP_WATCHER)
    val preVerify = rememberBeta(BetaFeature.PRE_VERIFY)
    val throttle = rememberBeta(BetaFeature.THROTTLE_WHILE_PLAYING)
    val mirror = rememberBeta(BetaFeature.DOWNLOAD_MIRROR)
    val gpu = rememberBeta(BetaFeature.GPU_DRIVER_CHECK)
    if (!smart && !heap && !preVerify && !throttle && !mirror && !gpu) return
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val perf = settings.performance
    fun update(change: (PerformanceSettings) -> PerformanceSettings) =
        services.settings.update { it.copy(performance = change(it.performance)) }

    SettingsCard(PerfStrings.title(), Icons.Outlined.Speed) {
        if (smart) {
            LabeledRow(PerfStrings.smartDefaults(), PerfStrings.smartDefaultsHint()) {
                Switch(perf.smartMemoryDefaults, { v -> update { it.copy(smartMemoryDefaults = v) } })
            }
            LabeledRow(PerfStrings.smartFlags(), PerfStrings.smartFlagsHint()) {
                Switch(perf.smartGcFlags, { v -> update { it.copy(smartGcFlags = v) } })
            }
        }
        if (heap) {
            LabeledRow(PerfStrings.heapInGame(), PerfStrings.heapInGameHint()) {
                Switch(perf.heapWarningInGame, { v -> update { it.copy(heapWarningInGame = v) } })
            }
        }
        if (preVerify) {
            LabeledRow(PerfStrings.preVerifyHover(), PerfStrings.preVerifyHoverHint()) {
                Switch(perf.preVerifyOnHover, { v -> update { it.copy(preVerifyOnHover = v) } })
            }
        }
        if (throttle) {
            // "While a game runs, background downloads" + one of its two endings.
            val endings = mapOf(
                DownloadsWhilePlaying.LIMIT to PerfStrings.whilePlayingLimit(),
                DownloadsWhilePlaying.PAUSE to PerfStrings.whilePlayingPause(),
            )
            Selector(
                title = PerfStrings.whilePlaying(),
                options = DownloadsWhilePlaying.entries,
                selected = perf.whilePlaying,
                getLabel = { endings.getValue(it) },
                onSelected = { w -> update { it.copy(whilePlaying = w) } },
                modifier = Modifier.fillMaxWidth(),
            )
            Selector(
                options = PerformanceSettings.LIMIT_CHOICES_KBPS,
                selected = perf.whilePlayingLimitKbps,
                getLabel = { Formatters.bytes(it * 1024L) + "/s" },
                onSelected = { kbps -> update { it.copy(whilePlayingLimitKbps = kbps) } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (mirror) {
            // The draft is saved only while it is empty (the default mirror) or a usable address.
            var draft by remember(perf.mirrorUrl) { mutableStateOf(perf.mirrorUrl) }
            val valid = draft.isBlank() || DownloadMirrors.isUsableBase(draft.trim().trimEnd('/'))
            OutlinedTextField(
                value = draft,
                onValueChange = { text ->
                    draft = text
                    if (text.isBlank() || DownloadMirrors.isUsableBase(text.trim().trimEnd('/'))) {
                        update { it.copy(mirrorUrl = text.trim()) }
                    }
                },
                label = { Text(PerfStrings.mirror()) },
                supportingText = { Text(if (valid) PerfStrings.mirrorHint() else PerfStrings.mirrorInvalid()) },
                isError = !valid,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (gpu) GpuDriverRows(services.perf.gpu, perf.ignoredGpuDrivers)
    }
}

/** The detected graphics adapters, each with its driver warning and the way to dismiss it. */
@Composable
private fun GpuDriverRows(check: GpuDriverCheck, ignored: Set<String>) {
    LaunchedEffect(check) { check.detectOnce() }
    val adapters by check.adapters.collectAsState()
    Text(PerfStrings.gpuTitle(), style = MaterialTheme.typography.labelLarge)
    val list = adapters
    when {
        list == null -> Text(PerfStrings.gpuChecking(), style = MaterialTheme.typography.bodySmall)
        list.isEmpty() -> Text(PerfStrings.gpuNone(), style = MaterialTheme.typography.bodySmall)
        else -> {
            // Read again whenever the dismissed drivers change.
            val warnings = remember(list, ignored) { check.warnings() }
            for (adapter in list) {
                val warning = warnings.firstOrNull { it.adapter == adapter }
                val note = when {
                    adapter.ignoreKey in ignored -> PerfStrings.gpuIgnored()
                    warning != null -> PerfStrings.problem(warning.problem)()
                    else -> null
                }
                LabeledRow(listOfNotNull(adapter.name, adapter.driverVersion).joinToString(" · "), note) {
                    if (warning != null) {
                        warning.driverPage?.let { page ->
                            TextButton(onClick = { DesktopIntegration.openUrl(page) }) { Text(PerfStrings.gpuDriverPage()) }
                        }
                        TextButton(onClick = { check.ignore(adapter) }) { Text(PerfStrings.gpuDontWarn()) }
                    }
                }
            }
        }
    }
}
