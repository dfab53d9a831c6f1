package com.allavel.launcher.features.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.crash.AskAiCrashButton
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the chosen log file with a file picker, a search filter and copy, refresh,
 * open-folder and share actions.
 */
@Composable
private fun LogViewer(
    context: FeatureContext,
    instance: Instance,
    logsDir: Path,
    files: List<LogFile>,
    file: LogFile,
    onSelect: (LogFile) -> Unit,
    onReload: () -> Unit,
) {
    val services = context.services
    val language = LocalLanguage.current
    // Not keyed on the file, so the query carries over when another file is picked.
    val search = remember { mutableStateOf("") }
    val confirmShare = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val sharedUrl = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Load the selected file's text off the UI thread, keyed on the file.
    val text = produceState<Result<LogText>?>(initialValue = null, file) {
        // Clearing first drops the previous file's text while the new one loads, so copy, share
        // and the AI button are disabled until it arrives.
        value = null
        // A read failure becomes a failed Result instead of throwing out of composition, which
        // leaves textOk false.
        value = runCatching { withContext(Dispatchers.IO) { loadLogText(file) } }
    }
    // False while loading (null) and after a failed read, so it gates every action that needs the
    // text.
    val textOk = text.value?.isSuccess == true

    // Recomputed only when the load result changes; loading or failure gives an empty list.
    val lines = remember(text.value) { text.value?.getOrNull()?.text?.lines() ?: emptyList() }
    val s = search.value
    val visible = remember(lines, s) {
        // A blank or whitespace-only query shows every line; otherwise it is a case-insensitive
        // substring match.
        if (s.isBlank()) lines else lines.filter { it.contains(s, ignoreCase = true) }
    }

    // The picker width follows the window size class.
    val pickerWidth = if (context.windowSize.isCompact) 200.dp else 340.dp
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Selector(
            label = LogsStrings.file(),
            options = files,
            selected = file,
            optionLabel = { it.logFileLabel(language) },
            onSelected = onSelect,
            modifier = Modifier.width(pickerWidth),
        )
        SearchField(
            value = s,
            onValueChange = { search.value = it },
            placeholder = LogsStrings.searchLog(),
            modifier = Modifier.weight(1f),
        )
        TooltipIconButton(Icons.Outlined.ContentCopy, LogsStrings.copyLog(), {
            // Only the lines that match the search are copied, rejoined with "\n", so an active
            // filter narrows what reaches the clipboard.
            DesktopIntegration.copyToClipboard(visible.joinToString("\n"))
            services.notifier.info(UiText.of(CommonStrings.copied))
        }, enabled = textOk)
        TooltipIconButton(Icons.Outlined.Refresh, LogsStrings.refresh(), onReload)
        TooltipIconButton(Icons.Outlined.FolderOpen, LogsStrings.openLogsFolder(), {
            // Falls back to the logs directory when the file path has no parent.
            DesktopIntegration.openFolder(file.path.parent ?: logsDir)
        })
        // Disabled during an upload so a second share cannot start before the first finishes.
        OutlinedButton(
            onClick = { confirmShare.value = true },
            enabled = textOk && !uploading.value,
        ) {
            uploadButtonContent(uploading)
        }
    }
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val (kindIcon, kindLabel) = when (file.kind) {
            LogFile.Kind.CRASH_REPORT -> Icons.Outlined.ErrorOutline to LogsStrings.crashReport()
            LogFile.Kind.ARCHIVED_LOG -> Icons.Outlined.Inventory2 to LogsStrings.archived()
            LogFile.Kind.LOG -> Icons.AutoMirrored.Outlined.Article to LogsStrings.file()
        }
        Icon(
            imageVector = kindIcon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (file.kind == LogFile.Kind.CRASH_REPORT) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = listOfNotNull(
                kindLabel,
                Formatters.bytes(file.sizeBytes),
                if (s.isNotBlank()) LogsStrings.matches(visible.size) else null,
            ).joinToString("  ·  "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (text.value?.getOrNull()?.truncated == true) {
            // The size shown is a fixed 4 MiB label (4L * 1024 * 1024 = 4,194,304 bytes), not a
            // value read from the loaded result.
            Text(
                LogsStrings.truncated(Formatters.bytes(4L * 1024 * 1024)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.weight(1f))
        // Unlike copy, the payload is the whole loaded text and ignores the search filter.
        AskAiCrashButton(
            context = context,
            instance = instance,
            label = AiAssistStrings.explainCrash(),
            enabled = textOk,
            buildPayload = { text.value?.getOrNull()?.text ?: "" },
        )
    }
    Spacer(Modifier.height(8.dp))
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
    ) {
        logContent(file, visible, text, search)
    }
    // Uploading happens only after the user confirms in this dialog.
    if (confirmShare.value) {
        ConfirmDialog(
            title = LogsStrings.shareTitle(),
            body = LogsStrings.shareBody(file.name),
            confirmLabel = LogsStrings.publish(),
            onConfirm = { shareUpload(scope, text, uploading, services, sharedUrl) },
            onDismiss = { confirmShare.value = false },
        )
    }
    // The result dialog stays up while a URL is held; dismissing clears it.
    sharedUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { sharedUrl.value = null },
            confirmButton = { shareDialogConfirm(url) },
            dismissButton = { shareDialogDismiss(url, services, sharedUrl) },
            title = { shareDialogTitle() },
            text = { shareDialogText(url) },
        )
    }
}
