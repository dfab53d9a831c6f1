package com.allavel.launcher.features.cloud.files

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.allavel.launcher.features.cloud.console.ServerLogLine
import com.allavel.launcher.game.launch.LogLevel

/**
 * Lightweight, line-oriented syntax colouring for the editor and the log view.
 * It deliberately does not build a real parser: a handful of line patterns give
 * believable highlighting for YAML / JSON / Properties / shell / logs. Texts
 * longer than 200 000 characters are shown plain.
 */
internal object SyntaxHighlighter {

    /**
     * Only PLAIN and oversized texts skip styling. Every other language gets the full text plus
     * spans whose offsets are absolute positions in that text.
     */
    fun highlight(text: String, language: SyntaxLanguage, c: SyntaxColors): AnnotatedString {
        if (language == SyntaxLanguage.PLAIN || text.length > 200_000) return AnnotatedString(text)
        val builder = AnnotatedString.Builder()
        builder.append(text)
        var offset = 0
        for (line in text.split('\n')) {
            styleLine(builder, line, offset, language, c)
            // The +1 accounts for the '\n' that split removes. For "a: 1\nb", the second line
            // starts at 5. A '\r' stays inside the line and is counted in its length, so CRLF
            // offsets still line up.
            offset += line.length + 1
        }
        return builder.toAnnotatedString()
    }

    /**
     * Zero-length matches or ranges are dropped instead of being added as empty spans.
     */
    private fun AnnotatedString.Builder.span(color: Color, start: Int, end: Int) {
        if (end > start) addStyle(SpanStyle(color = color), start, end)
    }

    private val STRING = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'")
    /**
     * The look-arounds reject digits inside identifiers and dotted versions, so "v2" and "1.20.4"
     * stay uncoloured.
     */
    private val NUMBER = Regex("(?<![\\w.])-?\\d+(?:\\.\\d+)?(?![\\w.])")
    private val KEYWORDS = Regex("\\b(true|false|null|yes|no|on|off|if|then|else|fi|for|do|done|function|return|export|echo|local|def|import|const|let|var)\\b")
    /**
     * A quoted string counts as a key only when optional spaces and a ':' follow it.
     */
    private val JSON_KEY = Regex("\"(?:[^\"\\\\]|\\\\.)*\"(?=\\s*:)")

    /**
     * Upper bound on a single line the colourer will try to style. A longer
     * line is shown un-coloured instead of being run through the regex passes.
     */
    const val MAX_LINE_CHARS = 2_000

    private fun styleLine(
        builder: AnnotatedString.Builder,
        line: String,
        at: Int,
        language: SyntaxLanguage,
        c: SyntaxColors,
    ) {
        // Bail before any regex / comment scan on a runaway line — see the
        // MAX_LINE_CHARS note. The line stays in the plain base colour.
        if (line.length > MAX_LINE_CHARS) return

        // Find where a comment starts on this line, if any.
        val trimmed = line.trimStart()
        // YAML and shell allow trailing comments. Properties and JSON only recognise whole-line
        // comments, and line.length - trimmed.length is the indent width.
        val commentAt = when (language) {
            SyntaxLanguage.YAML, SyntaxLanguage.SCRIPT ->
                commentIndex(line, '#')

            SyntaxLanguage.PROPERTIES ->
                if (trimmed.startsWith("#") || trimmed.startsWith(";") || trimmed.startsWith("!")) line.length - trimmed.length else -1

            SyntaxLanguage.JSON ->
                if (trimmed.startsWith("//")) line.length - trimmed.length else -1

            else -> -1
        }
        // Patterns run only on the part before the comment, so words inside a comment are never
        // coloured as keywords or numbers.
        val code = if (commentAt >= 0) line.substring(0, commentAt) else line

        when (language) {
            SyntaxLanguage.YAML, SyntaxLanguage.SCRIPT, SyntaxLanguage.PROPERTIES -> {
                // Order matters because later spans override earlier ones: a string wins over a
                // number or keyword inside it, and the key wins over the string.
                NUMBER.findAll(code).forEach { builder.span(c.number, at + it.range.first, at + it.range.last + 1) }
                KEYWORDS.findAll(code).forEach { builder.span(c.keyword, at + it.range.first, at + it.range.last + 1) }
                STRING.findAll(code).forEach { builder.span(c.string, at + it.range.first, at + it.range.last + 1) }

                if (language == SyntaxLanguage.PROPERTIES) {
                    sectionRange(code)?.let { builder.span(c.keyword, at + it.first, at + it.last + 1) }
                }
                // Colour the key: `foo` in a YAML mapping or a Properties file.
                val key = when (language) {
                    SyntaxLanguage.YAML -> yamlKey(code)
                    SyntaxLanguage.PROPERTIES -> propertyKey(code)
                    else -> null
                }
                key?.let { builder.span(c.key, at + it.first, at + it.last + 1) }
            }

            SyntaxLanguage.JSON -> {
                NUMBER.findAll(code).forEach { builder.span(c.number, at + it.range.first, at + it.range.last + 1) }
                KEYWORDS.findAll(code).forEach { builder.span(c.keyword, at + it.range.first, at + it.range.last + 1) }
                STRING.findAll(code).forEach { builder.span(c.string, at + it.range.first, at + it.range.last + 1) }
                JSON_KEY.findAll(code).forEach { builder.span(c.key, at + it.range.first, at + it.range.last + 1) }
            }

            // Logs are coloured per whole line by severity, with no token patterns.
            SyntaxLanguage.LOG -> {
                // Uses the console's level detection.
                when (ServerLogLine.level(line)) {
                    LogLevel.ERROR, LogLevel.FATAL -> builder.span(c.error, at, at + line.length)
                    LogLevel.WARN -> builder.span(c.warn, at, at + line.length)
                    else -> Unit
                }
            }

            else -> Unit
        }

        // Applied last so it covers any earlier colouring through the end of the line.
        if (commentAt >= 0) builder.span(c.comment, at + commentAt, at + line.length)
    }

    /** Range of a YAML mapping key on this line, if it looks like one. */
    internal fun yamlKey(line: String): IntRange? {
        // For "  - name: x" this returns 4..7. A leading list dash and its spaces are skipped.
        var i = 0
        while (i < line.length && line[i] == ' ') i++
        if (i < line.length && line[i] == '-') { i++; while (i < line.length && line[i] == ' ') i++ }
        val start = i
        while (i < line.length && (line[i].isLetterOrDigit() || line[i] in "_.-\"' " )) i++
        // A key is `word:` followed by whitespace or end of line.
        if (i < line.length && line[i] == ':' && (i + 1 >= line.length || line[i + 1].isWhitespace())) {
            var end = i - 1
            while (end >= start && line[end] == ' ') end--
            return if (end >= start) start..end else null
        }
        return null
    }

    /** Range of a Properties `key` (before `=`/`:`) on this line. */
    internal fun propertyKey(line: String): IntRange? {
        // For "  port = 25565" this returns 2..5. Comment lines, section headers and lines
        // starting with a separator yield no key.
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

    /** Range of a `[section]` header on this line. */
    internal fun sectionRange(line: String): IntRange? {
        var i = 0
        while (i < line.length && line[i].isWhitespace()) i++
        if (i >= line.length || line[i] != '[') return null
        val close = line.indexOf(']', i)
        // The range includes both brackets, so "[a]" gives 0..2.
        return if (close > i) i..close else null
    }

    /** Index of a [mark] comment that is not inside a quoted string, else -1. */
    private fun commentIndex(line: String, mark: Char): Int {
        var quote: Char? = null
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                quote != null -> { if (ch == quote && (i == 0 || line[i - 1] != '\\')) quote = null }
                ch == '"' || ch == '\'' -> quote = ch
                ch == mark && (i == 0 || line[i - 1].isWhitespace()) -> return i
            }
            i++
        }
        return -1
    }

    /**
     * A visual transformation that uses the pre-computed highlight when it
     * matches the current text, and the plain text otherwise.
     */
    fun transformation(cached: () -> AnnotatedString?): VisualTransformation = VisualTransformation { text ->
        val highlighted = cached()
        // While the cache lags behind edits, plain text is shown. Both branches keep the same
        // text, so the identity mapping holds.
        val out = if (highlighted != null && highlighted.text == text.text) highlighted else AnnotatedString(text.text)
        // Length is unchanged (no inserted tokens), so the offset map is identity.
        TransformedText(out, OffsetMapping.Identity)
    }
}
