package com.allavel.launcher.game.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bounded in-memory buffer of game output; the oldest lines are dropped once [capacity] is
 * exceeded. [revision] changes with every appended line.
 */
class GameLogBuffer(private val capacity: Int = 50_000) {
    private val lines = ArrayDeque<LogLine>()
    /**
     * Indices only grow and are never reused, so they stay valid after old lines are evicted.
     */
    private var nextIndex = 0L
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun append(
        level: LogLevel,
        message: String,
        thread: String? = null,
        logger: String? = null,
        timestamp: Long? = null,
        source: LogSource = LogSource.GAME,
    ): LogLine {
        val line = synchronized(this) {
            LogLine(
                index = nextIndex++,
                level = level,
                // Session ids are redacted before a line is stored.
                message = SessionIdRedactor.redact(message),
                thread = thread,
                logger = logger,
                timestampMillis = timestamp,
                source = source,
            ).also {
                lines += it
                // Example with capacity 3: after five appends the buffer holds indices 2, 3 and 4.
                while (lines.size > capacity) lines.removeFirst()
            }
        }
        // The revision equals the number of lines ever appended, not the current buffer size.
        _revision.value = line.index + 1
        return line
    }

    /** Lines with an index `>= fromIndex` that are still in the buffer. */
    fun since(fromIndex: Long): List<LogLine> = synchronized(this) {
        // A fromIndex beyond the newest line yields an empty list.
        if (lines.isEmpty() || fromIndex > lines.last().index) return emptyList()
        // Example: with indices 2..4 held, since(3) gives offset 1 and returns 3 and 4. since(0)
        // clamps the offset to 0 and returns everything.
        val offset = (fromIndex - lines.first().index).coerceAtLeast(0).toInt()
        // Copies the view, so later appends or evictions don't affect the returned list.
        lines.subList(offset, lines.size).toList()
    }

    fun all(): List<LogLine> = since(0)

    fun contains(text: String): Boolean = synchronized(this) { lines.any { text in it.message } }
}
