package com.allavel.launcher.features.logs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.perf.StartupReportCard
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val AppServices.mclogs: MclogsClient
    get() = feature { MclogsClient(http) { endpoints.mclogs } }

@Composable
fun LogsView(
    context: FeatureContext,
    instance: Instance,
) {
    val services = context.services
    val gameDir = services.instances.gameDir(instance.id)
    var reload by remember { mutableIntStateOf(0) }
    // A null value means loading. Bumping reload or switching instance re-reads the folder on the
    // IO dispatcher, and a read error becomes a failed Result instead of crashing the composable.
    val files by produceState<Result<List<LogFile>>?>(null, instance.id, reload) {
        value = runCatching { withContext(Dispatchers.IO) { readLogFiles(gameDir) } }
    }
    // Loading and failure both give an empty list here; the when below tells them apart through
    // files.
    val list = files?.getOrDefault(emptyList<LogFile>()).orEmpty()
    // Selection is reset whenever the instance changes.
    var selected by remember(instance.id) { mutableStateOf<LogFile?>(null) }
    LaunchedEffect(list) {
        // Keep the current selection across reloads while a file with the same path still exists;
        // otherwise pick the first file, or null when the list is empty.
        if (selected == null || list.none { it.path == selected?.path }) {
            selected = list.firstOrNull()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Rapport de lancement.
        StartupReportCard(context, instance, Modifier.padding(bottom = 12.dp))

        when {
            files == null -> {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
            // files is non-null here because the loading branch is checked first.
            files!!.isFailure -> {
                val cause = files!!.exceptionOrNull()!!
                ErrorBanner(LogsStrings.loadError(cause.toUiText().text()), onRetry = { reload++ })
            }
            list.isEmpty() -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.weight(1f))
                    TooltipIconButton(
                        Icons.Outlined.Refresh, LogsStrings.refresh(),
                        onClick = { reload++ },
                    )
                }
                EmptyState(
                    Icons.AutoMirrored.Outlined.Article,
                    LogsStrings.empty(),
                    LogsStrings.emptyBody(),
                )
            }
            else -> {
                // LaunchedEffect updates the selection only after this frame, so on the first
                // frame with files, or after the chosen file disappears, fall back to the first
                // file.
                val file = selected ?: list.first()
                LogViewer(
                    context,
                    instance,
                    gameDir.resolve("logs"),
                    list,
                    file,
                    onSelect = { selected = it },
                    onReload = { reload++ },
                )
            }
        }
    }
}
