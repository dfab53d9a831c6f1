package com.allavel.launcher.features.logs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.cloud.console.ServerLogLine
import com.allavel.launcher.game.launch.LogLevel
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.Formatters

/** Teinte d'une ligne selon son niveau. */
@Composable
private fun lineColor(line: String): Color {
    val scheme = MaterialTheme.colorScheme
    // ERROR and FATAL share the error colour and WARN uses tertiary. Every other level falls back
    // to onSurface.
    return when (ServerLogLine.level(line)) {
        LogLevel.ERROR, LogLevel.FATAL -> scheme.error
        LogLevel.WARN -> scheme.tertiary
        else -> scheme.onSurface
    }
}

private fun LogFile.fileLabel(language: Language): String =
    "$name  ·  ${Formatters.relativeTime(modified, language)}"

@Composable
private fun RowScope.uploadButtonContent(uploading: MutableState<Boolean>) {
    // The spinner and the icon are both 16.dp, so swapping them keeps the slot the same size.
    if (uploading.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // The label next to the icon already names the action, so the icon has no description of
        // its own.
        Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    Spacer(Modifier.width(6.dp))
    Text(if (uploading.value) LogsStrings.sharing() else LogsStrings.share())
}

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
    // The caller owns listState, so the scroll position is kept and controlled outside this list.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
    ) {
        // No key is given, so rows are tracked by position and identical log lines may repeat
        // without clashing.
        items(visible) { line -> logLine(line) }
    }
}
