/*
 * Adds a Logs tab to an instance that lists its log files and shows the chosen one. LogsView scans
 * the game directory on the IO dispatcher, keeps the current choice valid across rescans and picks
 * a spinner, an error banner, an empty state or LogViewer. LogViewer reads the chosen file on IO,
 * splits its lines and filters them by the search text, and ties the copy, refresh, open-folder,
 * AI crash help and share actions to that state. Sharing goes through a confirmation; shareUpload
 * then sends the text with services.mclogs in a coroutine and stores the returned link, which
 * opens a result dialog. Screen state lives in Compose state holders created in LogViewer and
 * handed down to the helper composables and to shareUpload.
 */
package com.allavel.launcher.features.logs

import androidx.compose.material3.CircularProgressIndicator
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.State
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Refresh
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
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.TooltipIconButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.crash.AskAiCrashButton
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.Selector
import java.nio.file.Path
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.allavel.launcher.features.cloud.console.ServerLogLine
import com.allavel.launcher.game.launch.LogLevel
import com.allavel.launcher.i18n.Language
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow

/**
 * Instance ▸ Logs (order 40, beta feature [BetaFeature.INSTANCE_FILES]): shows the logs of this
 * instance.
 */
object LogsTab : InstanceTab {
    override val id: String = "logs"
    override val order: Int = 40
    override val title: Tr = LogsStrings.tab
    override val icon: ImageVector = Icons.AutoMirrored.Outlined.Article
    override val beta: BetaFeature = BetaFeature.INSTANCE_FILES

    /**
     * Keeps the InstanceTab default rule, which receives the launcher settings.
     */
    override fun isVisible(settings: LauncherSettings): Boolean = super.isVisible(settings)

    @Composable
    override fun Content(
        context: FeatureContext,
        instance: Instance,
    ) = LogsView(context, instance)
}

/**
 * Gets the mclo.gs client through services.feature, keyed by MclogsClient::class; the factory
 * builds it from the app HTTP client and a lambda that supplies endpoints.mclogs.
 */
val AppServices.mclogs: MclogsClient
    get() = feature(MclogsClient::class) { MclogsClient(http) { endpoints.mclogs } }

@Composable
fun LogsView(
    context: FeatureContext,
    instance: Instance,
) {
    val services = context.services
    // gameDir is both the folder that LogFiles.list scans and the base of the fallback logs folder
    // handed to LogViewer.
    val gameDir = services.instances.gameDir(instance.id)
    // Refresh and retry both rescan by incrementing this counter, which is a key of the
    // produceState below.
    var reload by remember { mutableIntStateOf(0) }
    // null means the first scan has not finished; after that it holds either the list or the
    // caught failure. produceState keeps its state object when a key changes, so a reload keeps
    // showing the old list until the new scan completes instead of flashing the spinner.
    val files by produceState<Result<List<LogFile>>?>(null, instance.id, reload) {
        value = runCatching { withContext(Dispatchers.IO) { LogFiles.list(gameDir) } }
    }
    // Turns loading and failure into an empty list, so the selection logic below only deals with
    // real files.
    val list = files?.getOrDefault(emptyList<LogFile>()).orEmpty()
    // The selection is reset when the instance changes but survives reloads of the same instance.
    var selected by remember(instance.id) { mutableStateOf<LogFile?>(null) }
    // Runs after each new list. It keeps the chosen file if a file with the same path is still
    // listed, otherwise it falls back to the first file; for example, when the selected log was
    // deleted and refresh is pressed. With an empty list it becomes null.
    LaunchedEffect(list) {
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
            // The null case is handled first, so files is known to be non-null here and the !!
            // cannot throw.
            files!!.isFailure -> {
                val cause = files!!.exceptionOrNull()!!
                ErrorBanner(LogsStrings.loadError(cause.toUiText().text()), onRetry = { reload++ })
            }
            // Success with no files: the refresh button stays, so a log written after the first
            // scan can still be picked up.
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
                // On the first composition with a list, selected is still null because the
                // LaunchedEffect runs after composition, so the first file is shown right away.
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
    // These states are not keyed on the file, so the search text stays applied when another file
    // is picked.
    val search = remember { mutableStateOf("") }
    val confirmShare = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // A non-null link opens the published-log dialog; clearing it closes the dialog.
    val sharedUrl = remember { mutableStateOf<String?>(null) }
    // The upload coroutine runs in this scope, which is tied to the viewer staying in composition.
    val scope = rememberCoroutineScope()
    // Load the selected file's text off the UI thread, keyed on the file.
    val text = produceState<Result<LogText>?>(initialValue = null, file) {
        // produceState keeps its state across key changes, so the old result is cleared first.
        // Without this, the previous file would stay visible under the new file's name until the
        // read finished.
        value = null
        value = runCatching { withContext(Dispatchers.IO) { LogFiles.read(file) } }
    }
    // Copy, share and the AI button are enabled only once the read has succeeded.
    val textOk = text.value?.isSuccess == true

    // The text is split again only when the result object changes, not on each keystroke in the
    // search field; lines() splits on \n, \r\n and \r.
    val lines = remember(text.value) { text.value?.getOrNull()?.text?.lines() ?: emptyList() }
    val s = search.value
    // Keeps lines containing the query as a case-insensitive substring; a blank or whitespace-only
    // query keeps every line. For example, the query "warn" keeps "[Server thread/WARN]: ..." and
    // drops info lines.
    val visible = remember(lines, s) {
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
            optionLabel = { it.fileLabel(language) },
            onSelected = onSelect,
            modifier = Modifier.width(pickerWidth),
        )
        SearchField(
            value = s,
            onValueChange = { search.value = it },
            placeholder = LogsStrings.searchLog(),
            modifier = Modifier.weight(1f),
        )
        // Copies what is on screen: while a search is active, only the matching lines, joined with
        // \n, and not the whole file.
        TooltipIconButton(Icons.Outlined.ContentCopy, LogsStrings.copyLog(), {
            DesktopIntegration.copyToClipboard(visible.joinToString("\n"))
            services.notifier.info(UiText.of(CommonStrings.copied))
        }, enabled = textOk)
        TooltipIconButton(Icons.Outlined.Refresh, LogsStrings.refresh(), onReload)
        TooltipIconButton(Icons.Outlined.FolderOpen, LogsStrings.openLogsFolder(), {
            // Opens the folder that holds the selected file; logsDir is used only when the path
            // has no parent.
            DesktopIntegration.openFolder(file.path.parent ?: logsDir)
        })
        // Disabled while an upload runs, so a second click cannot start a second upload; a click
        // only opens the confirmation.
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
        // The when covers the three LogFile kinds; adding a kind fails to compile until it gets an
        // icon and a label here.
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
        // The status line joins the kind label, the formatted size and, only while searching, the
        // match count with spaced middle dots; with 3 hits the last part reads "3 matching lines".
        Text(
            text = listOfNotNull(
                kindLabel,
                Formatters.bytes(file.sizeBytes),
                if (s.isNotBlank()) LogsStrings.matches(visible.size) else null,
            ).joinToString("  ·  "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The notice quotes a fixed size of 4 * 1024 * 1024 = 4,194,304 bytes, passed through
        // Formatters.bytes, rather than a value carried by LogText.
        if (text.value?.getOrNull()?.truncated == true) {
            Text(
                LogsStrings.truncated(Formatters.bytes(4L * 1024 * 1024)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.weight(1f))
        // The payload is the full loaded text, not the filtered lines, and it is empty if no text
        // is loaded.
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
    // Nothing is uploaded until the user confirms; the body names the file, so the user sees what
    // will be published.
    if (confirmShare.value) {
        ConfirmDialog(
            title = LogsStrings.shareTitle(),
            body = LogsStrings.shareBody(file.name),
            confirmLabel = LogsStrings.publish(),
            onConfirm = { shareUpload(scope, text, uploading, services, sharedUrl) },
            onDismiss = { confirmShare.value = false },
        )
    }
    // Shown once shareUpload stores a link. The confirm button opens the link in the browser; the
    // dismiss buttons copy it or close the dialog.
    sharedUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { sharedUrl.value = null },
            confirmButton = {
                TextButton(onClick = { DesktopIntegration.openUrl(url) }, content = ComposableSingletonsLogsTabKt.openInBrowserButton)
            },
            dismissButton = { logViewerButtons(url, services, sharedUrl) },
            title = ComposableSingletonsLogsTabKt.sharedTitle,
            text = { logViewerSharedColumn(url) },
        )
    }
}

/** Teinte d'une ligne selon son niveau. */
@Composable
private fun lineColor(line: String): Color {
    val scheme = MaterialTheme.colorScheme
    return when (ServerLogLine.level(line)) {
        LogLevel.ERROR, LogLevel.FATAL -> scheme.error
        LogLevel.WARN -> scheme.tertiary
        else -> scheme.onSurface
    }
}

/**
 * Builds the picker label from the file name and its modified time, formatted by
 * Formatters.relativeTime for the current language.
 */
private fun LogFile.fileLabel(language: Language): String =
    "$name  ·  ${Formatters.relativeTime(modified, language)}"

/**
 * Reads uploading on each recomposition, so the icon becomes a spinner and the label switches to
 * the uploading text for as long as the upload runs.
 */
@Composable
private fun RowScope.uploadButtonContent(uploading: MutableState<Boolean>) {
    if (uploading.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    Spacer(Modifier.width(6.dp))
    Text(if (uploading.value) LogsStrings.sharing() else LogsStrings.share())
}

/**
 * Monospace keeps timestamps and stack traces aligned, and the colour follows the line's level.
 */
@Composable
private fun LazyItemScope.logLine(line: String) {
    Text(
        line,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        color = lineColor(line),
    )
}

/** Liste défilante des lignes visibles du log. */
@Composable
private fun logList(listState: LazyListState, visible: List<String>) {
    // Only rows on screen are composed, so long logs stay responsive; rows are identified by their
    // position.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
    ) {
        items(visible) { line -> logLine(line) }
    }
}

@Composable
private fun logViewerButtons(
    url: String, services: AppServices, sharedUrl: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The copy action is remembered per url and services, so the button keeps the same lambda
        // across recompositions.
        TextButton(
            onClick = remember(url, services) {
                {
                    DesktopIntegration.copyToClipboard(url)
                    services.notifier.info(UiText.of(CommonStrings.copied))
                }
            },
            content = ComposableSingletonsLogsTabKt.copyLinkButton,
        )
        TextButton(onClick = remember { { sharedUrl.value = null } }, content = ComposableSingletonsLogsTabKt.closeButton)
    }
}

@Composable
private fun logViewerSharedColumn(url: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The link can be selected and stays on one line, cut with an ellipsis when it is long.
        SelectionContainer {
            Text(
                url,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            LogsStrings.sharedBody(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The log text area: a spinner while loading, the error when the file could not be read, else the lines. */
@Composable
private fun logContent(file: LogFile, visible: List<String>, text: State<Result<LogText>?>, search: MutableState<String>) {
    // Remembered above the when, so the scroll position is kept while the spinner or the error is
    // shown, and the next loaded text starts at the old position.
    val listState = rememberLazyListState()
    val result = text.value
    when {
        result == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        // The file name is shown only if no text can be made from the exception.
        result.isFailure -> Text(
            result.exceptionOrNull()?.toUiText()?.text() ?: file.name,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error,
        )
        else -> logList(listState, visible)
    }
}

/** Uploads the loaded log text to mclo.gs and keeps the link to share; failures go to the notifier. */
private fun shareUpload(
    scope: CoroutineScope,
    text: State<Result<LogText>?>,
    uploading: MutableState<Boolean>,
    services: AppServices,
    sharedUrl: MutableState<String?>,
) {
    // Does nothing when the text is not loaded or the read failed; uploading is never set in that
    // case.
    val content = text.value?.getOrNull()?.text ?: return
    // Set before the coroutine starts, so the share button is disabled at once.
    uploading.value = true
    scope.launch {
        try {
            // The returned link opens the published-log dialog in LogViewer.
            sharedUrl.value = services.mclogs.upload(content)
        } catch (e: Exception) {
            // Any failure is reported through the notifier and no link is stored, so no result
            // dialog appears.
            services.notifier.error(e.toUiText())
        } finally {
            // Runs after both success and failure, which re-enables the share button.
            uploading.value = false
        }
    }
}
