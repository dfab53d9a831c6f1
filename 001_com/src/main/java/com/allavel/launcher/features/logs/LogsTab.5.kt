package com.allavel.launcher.features.logs

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.accentButtonColors
import kotlinx.coroutines.launch

@Composable
fun LogViewer(file: LogFile, services: AppServices) {
    // Keyed on file so switching logs clears the filter; uploading and sharedUrl are not keyed and
    // carry over to the next file.
    var search by remember(file) { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }
    var sharedUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Null means still loading. produceState restarts at null whenever file changes, and
    // runCatching turns a failed read into the error banner.
    val text by produceState<Result<LogText>?>(null, file) {
        value = runCatching { services.logs.read(file) }
    }
    // Case-insensitive substring filter, e.g. lines "a", "B", "ab" with search "b" give "B" and
    // "ab". Recomputed only when text or search changes.
    val visible = remember(text, search) {
        text?.getOrNull()?.text.orEmpty().lines()
            .filter { search.isEmpty() || it.contains(search, ignoreCase = true) }
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true)
        Surface(Modifier.fillMaxWidth().weight(1f)) {
            val current = text
            when {
                current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
                // The `!!` holds because isFailure guarantees an exception is present.
                current.isFailure -> ErrorBanner(
                    LogsStrings.loadError(current.exceptionOrNull()!!.toUiText().text()),
                    Modifier.padding(12.dp),
                )
                else -> {
                    val listState = rememberLazyListState()
                    // This branch composes only after a successful read, so the first run already
                    // sees the loaded lines. It reruns on a new file or search, not on scrolling.
                    LaunchedEffect(file, search) {
                        // Show the newest line, or the first match while searching
                        if (visible.isNotEmpty()) {
                            listState.scrollToItem(if (search.isEmpty()) visible.lastIndex else 0)
                        }
                    }
                    Box(Modifier.fillMaxSize()) {
                        SelectionContainer {
                            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                                items(visible) { line -> Text(line, fontFamily = FontFamily.Monospace) }
                            }
                        }
                        VerticalScrollbar(
                            rememberScrollbarAdapter(listState),
                            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        )
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            Button(
                onClick = {
                    val content = text?.getOrNull()?.text ?: return@Button
                    uploading = true
                    scope.launch {
                        try {
                            sharedUrl = services.logs.share(content)
                        } finally {
                            uploading = false
                        }
                    }
                },
                enabled = !uploading,
            ) { Text(LogsStrings.share()) }
        }
    }

    // The dialog stays until dismissed; opening the link leaves it shown.
    sharedUrl?.let { url ->
        AlertDialog(
            onDismissRequest = { sharedUrl = null },
            confirmButton = {
                Button(colors = accentButtonColors(), onClick = { DesktopIntegration.openUrl(url) }) {
                    Text(LogsStrings.openLink())
                }
            },
            text = { SelectionContainer { Text(url) } },
        )
    }
}
