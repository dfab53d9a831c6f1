package com.allavel.launcher.game.launch

/**
 * Stateful parser for stdout/stderr arriving in arbitrary line chunks. Lines
 * belonging to a log4j XML event are buffered until `</log4j:Event>` and then
 * emitted as one structured line; everything else is emitted line by line with
 * a heuristically inferred level.
 *
 * Pure, no I/O — the caller feeds it lines and owns the emission.
 */
class Log4jStreamParser(
    private val emit: (level: LogLevel, message: String, thread: String?, logger: String?, timestamp: Long?) -> Unit,
) {
    private val event = StringBuilder()
    private var inEvent = false

    fun feed(rawLine: String) {
        // Stripping CR makes CRLF output produce the same text as LF output.
        val line = rawLine.trimEnd('\r')
        // Buffering starts only when a line begins with the event tag; the tag in the middle of a
        // line is emitted as plain text.
        if (!inEvent && line.trimStart().startsWith("<log4j:Event")) {
            inEvent = true
            event.setLength(0)
        }
        if (inEvent) {
            event.append(line).append('\n')
            // An event that opens and closes on one line is parsed right away.
            if (line.contains("</log4j:Event>")) {
                inEvent = false
                parseEvent(event.toString())
            }
            return
        }
        emit(inferLevel(line), line, null, null, null)
    }

    /** Flush a truncated event still buffered at stream end (best effort). */
    fun flush() {
        // A truncated event never got its closing tag, so it is emitted raw as UNKNOWN rather than
        // parsed.
        if (inEvent && event.isNotEmpty()) {
            emit(LogLevel.UNKNOWN, event.toString().trimEnd(), null, null, null)
        }
        inEvent = false
        event.setLength(0)
    }

    private fun parseEvent(xml: String) {
        // Attributes come only from the opening tag, so attributes of nested elements are never
        // picked up.
        val open = xml.substringBefore('>')
        val attributes = attributeRegex.findAll(open).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        val message = cdata(xml, "log4j:Message").orEmpty()
        val throwable = cdata(xml, "log4j:Throwable")
        // valueOf is case-sensitive; a missing or unmatched level becomes UNKNOWN instead of
        // throwing.
        val level = runCatching { LogLevel.valueOf(attributes["level"] ?: "") }.getOrDefault(LogLevel.UNKNOWN)
        val full = if (throwable.isNullOrBlank()) message else "$message\n${throwable.trimEnd()}"
        emit(level, full, attributes["thread"], attributes["logger"], attributes["timestamp"]?.toLongOrNull())
    }

    private fun cdata(xml: String, tag: String): String? {
        val start = xml.indexOf("<$tag>").takeIf { it >= 0 } ?: return null
        val end = xml.indexOf("</$tag>", start).takeIf { it >= 0 } ?: return null
        // +2 skips the angle brackets: "<log4j:Message>" is 15 chars for a 13-char tag.
        val inner = xml.substring(start + tag.length + 2, end)
        return if (inner.startsWith("<![CDATA[")) {
            // CDATA content is returned raw, without entity unescaping.
            inner.removePrefix("<![CDATA[").substringBeforeLast("]]>")
        } else {
            unescape(inner)
        }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" yields "&lt;", not "<".
     */
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    companion object {
        private val attributeRegex = Regex("([A-Za-z_:]+)=\"([^\"]*)\"")
        // The level must sit between '[' or '/' and ']' or ':', e.g. "[Render thread/INFO]:". A
        // bare INFO in the text does not match.
        private val levelRegex = Regex("[\\[/](TRACE|DEBUG|INFO|WARN|WARNING|ERROR|FATAL|SEVERE)[]:]")

        fun inferLevel(line: String): LogLevel = when (levelRegex.find(line)?.groupValues?.get(1)) {
            "TRACE" -> LogLevel.TRACE
            "DEBUG" -> LogLevel.DEBUG
            "INFO" -> LogLevel.INFO
            "WARN", "WARNING" -> LogLevel.WARN
            "ERROR", "SEVERE" -> LogLevel.ERROR
            "FATAL" -> LogLevel.FATAL
            else -> if (line.startsWith("Exception in thread") ||
                line.trimStart().startsWith("at ") || line.startsWith("Caused by:")
            ) {
                // Lines shaped like a stack trace but with no level tag count as errors.
                LogLevel.ERROR
            } else {
                LogLevel.UNKNOWN
            }
        }
    }
}
