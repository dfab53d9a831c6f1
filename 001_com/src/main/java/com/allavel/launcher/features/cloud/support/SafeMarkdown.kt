package com.allavel.launcher.features.cloud.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Markdown from the server (notifications, Enzica answers, ticket replies) shown as styled text
 * only: headings, list items, **bold**, *italic* and `code`. Links, images and HTML are never
 * followed or loaded; they stay plain text.
 */
@Composable
fun SafeMarkdown(text: String, modifier: Modifier = Modifier) {
    val blocks = remember(text) { text.replace("\r\n", "\n").split('\n').map(String::trimEnd) }
    SelectionContainer(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (line in blocks) {
                val heading = line.takeWhile { it == '#' }.length
                when {
                    line.isBlank() -> Unit
                    heading in 1..6 && line.getOrNull(heading) == ' ' ->
                        Text(inline(line.drop(heading + 1)), style = MaterialTheme.typography.titleSmall)
                    line.trimStart().startsWith("- ") || line.trimStart().startsWith("* ") ->
                        Text(inline("•  " + line.trimStart().drop(2)), style = MaterialTheme.typography.bodyMedium)
                    line.startsWith("```") -> Unit
                    else -> Text(inline(line), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** Inline emphasis and code spans; any other character is kept as typed. */
private fun inline(s: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < s.length) {
        val rest = s.substring(i)
        val marker = when {
            rest.startsWith("**") -> "**"
            rest.startsWith("`") -> "`"
            rest.startsWith("*") || rest.startsWith("_") -> rest.substring(0, 1)
            else -> null
        }
        val end = marker?.let { s.indexOf(it, i + it.length) } ?: -1
        if (marker == null || end <= i + marker.length) {
            append(s[i])
            i++
            continue
        }
        val inner = s.substring(i + marker.length, end)
        val style = when (marker) {
            "**" -> SpanStyle(fontWeight = FontWeight.Bold)
            "`" -> SpanStyle(fontFamily = FontFamily.Monospace)
            else -> SpanStyle(fontStyle = FontStyle.Italic)
        }
        withStyle(style) { append(inner) }
        i = end + marker.length
    }
}
