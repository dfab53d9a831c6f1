package com.allavel.launcher.features.cloud.files

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.allavel.launcher.features.cloud.console.ServerLogLine
import com.allavel.launcher.game.launch.LogLevel

// Line-by-line syntax highlighting for the file editor. It produces an AnnotatedString the
// VisualTransformation renders without ever changing the underlying text.
object SyntaxHighlighter {

    fun highlight(text: String, language: SyntaxLanguage, c: SyntaxColors): AnnotatedString {
        // Over 200,000 characters, the text is returned without any styling.
        if (language == SyntaxLanguage.PLAIN || text.length > 200_000) return AnnotatedString(text)
        val b = AnnotatedString.Builder(text)
        var offset = 0
        text.split('\n').forEach { line ->
            styleLine(b, line, offset, language, c)
            // The +1 covers the '\n' that split drops, so spans stay aligned with the full text;
            // in "ab\ncd" the second line starts at offset 3.
            offset += line.length + 1
        }
        return b.toAnnotatedString()
    }

    private val STRING = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'")
    /**
     * The lookarounds skip digits that touch letters, digits or dots, so "v1" and "1.2.3" stay
     * unstyled while "-4" and "2.5" match.
     */
    private val NUMBER = Regex("(?<![\\w.])-?\\d+(?:\\.\\d+)?(?![\\w.])")
    private val KEYWORDS = Regex(
        "\\b(true|false|null|yes|no|on|off|if|then|else|fi|for|do|done|function|return|export|" +
            "echo|local|def|import|const|let|var)\\b",
    )
    private val JSON_KEY = Regex("\"(?:[^\"\\\\]|\\\\.)*\"(?=\\s*:)")

    private fun span(b: AnnotatedString.Builder, color: Color, start: Int, end: Int) {
        // Empty matches add no span.
        if (end > start) b.addStyle(SpanStyle(color = color), start, end)
    }

    private fun styleLine(
        b: AnnotatedString.Builder,
        line: String,
        at: Int,
        language: SyntaxLanguage,
        c: SyntaxColors,
    ) {
        // The caller still advances the offset, so later lines stay aligned.
        if (line.length > MAX_LINE_CHARS) return // overlong lines stay unstyled.

        val trimmed = line.trimStart()
        val commentStart = when (language) {
            SyntaxLanguage.YAML, SyntaxLanguage.SCRIPT -> commentIndex(line, '#')
            // Properties comments only count as whole lines, starting at the first non-blank
            // character.
            SyntaxLanguage.PROPERTIES -> if (trimmed.startsWith("#") || trimmed.startsWith(";") || trimmed.startsWith("!")) line.length - trimmed.length else -1
            SyntaxLanguage.JSON -> if (trimmed.startsWith("//")) line.length - trimmed.length else -1
            else -> -1
        }
        // Matching runs only on the text before the comment, so numbers or keywords inside a
        // comment never get their own colour.
        val code = if (commentStart >= 0) line.substring(0, commentStart) else line

        if (language == SyntaxLanguage.LOG) {
            // Whole-line colour by the detected log level.
            when (ServerLogLine.level(line)) {
                LogLevel.ERROR, LogLevel.FATAL -> span(b, c.error, at, at + line.length)
                LogLevel.WARN -> span(b, c.warn, at, at + line.length)
                else -> {}
            }
        } else {
            // Order matters because later spans win where they overlap: strings override numbers
            // and keywords inside quotes, and keys override strings.
            NUMBER.findAll(code).forEach { span(b, c.number, at + it.range.first, at + it.range.last + 1) }
            KEYWORDS.findAll(code).forEach { span(b, c.keyword, at + it.range.first, at + it.range.last + 1) }
            STRING.findAll(code).forEach { span(b, c.string, at + it.range.first, at + it.range.last + 1) }
            if (language == SyntaxLanguage.JSON) {
                JSON_KEY.findAll(code).forEach { span(b, c.key, at + it.range.first, at + it.range.last + 1) }
            } else if (language == SyntaxLanguage.PROPERTIES) {
                // A `[section]` header gets the keyword colour.
                sectionRange(code)?.let { span(b, c.keyword, at + it.first, at + it.last + 1) }
            }
            val keyRange = when (language) {
                SyntaxLanguage.YAML -> yamlKey(code)
                SyntaxLanguage.PROPERTIES -> propertyKey(code)
                else -> null
            }
            keyRange?.let { span(b, c.key, at + it.first, at + it.last + 1) }
        }
        if (commentStart >= 0) span(b, c.comment, at + commentStart, at + line.length)
    }

    /** YAML `key:` or `- key:` — the leading identifier before the first colon followed by space/EOL. */
    internal fun yamlKey(line: String): IntRange? {
        var i = 0
        while (i < line.length && line[i] == ' ') i++
        if (i < line.length && line[i] == '-') { i++; while (i < line.length && line[i] == ' ') i++ }
        val start = i
        // Spaces and quotes are allowed, so "my key: v" matches, and the trailing spaces are
        // trimmed below.
        while (i < line.length && (line[i].isLetterOrDigit() || line[i] in "_.-\"' ")) i++
        if (i < line.length && line[i] == ':' && (i + 1 >= line.length || line[i + 1].isWhitespace())) {
            var end = i - 1
            while (end >= start && line[end] == ' ') end--
            return if (end >= start) start..end else null
        }
        return null
    }

    /** A `.properties` key — the text before the first `=` or `:`, trailing whitespace trimmed. */
    internal fun propertyKey(line: String): IntRange? {
        var i = 0
        while (i < line.length && line[i].isWhitespace()) i++
        if (i >= line.length || line[i] in "#;=:[") return null
        val start = i
        val sep = line.indexOfAny(charArrayOf('=', ':'), start)
        if (sep < 0) return null
        var end = sep - 1
        while (end >= start && line[end].isWhitespace()) end--
        return if (end >= start) start..end else null
    }

    /** A `[section]` header — spans the full bracketed label. */
    internal fun sectionRange(line: String): IntRange? {
        var i = 0
        while (i < line.length && line[i].isWhitespace()) i++
        if (i >= line.length || line[i] != '[') return null
        val close = line.indexOf(']', i)
        // The range is inclusive of both brackets.
        return if (close > i) i..close else null
    }

    private fun commentIndex(line: String, mark: Char): Int {
        // A comment char only counts outside a quoted string, and must start a token (so a
        // "foo#bar" or a mark inside quotes isn't treated as a comment).
        var quote: Char? = null
        for (i in line.indices) {
            val ch = line[i]
            if (quote != null) {
                // A quote preceded by a backslash does not close the string.
                if (ch == quote && (i == 0 || line[i - 1] != '\\')) quote = null
            } else if (ch == '"' || ch == '\'') {
                quote = ch
            } else if (ch == mark && (i == 0 || line[i - 1].isWhitespace())) {
                return i
            }
        }
        return -1
    }

    // Lines longer than this are left unhighlighted.
    const val MAX_LINE_CHARS = 2_000

    /**
     * A VisualTransformation that shows [cached] when its text equals the field's current text.
     * Offset mapping is identity (only SpanStyles are added), so this is safe with BasicTextField
     * caret handling.
     */
    fun transformation(cached: () -> AnnotatedString?): VisualTransformation =
        VisualTransformation { text ->
            // A missing or stale result (mid-edit) falls back to plain text.
            val display = cached()?.takeIf { it.text == text.text } ?: AnnotatedString(text.text)
            // Identity mapping holds because display text always equals the input text.
            TransformedText(display, OffsetMapping.Identity)
        }
}
